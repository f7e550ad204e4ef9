// Stand-in for the unserved library com.frostnerd.preferenceskt (typedpreferences): typed
// SharedPreferences whose values are delegated properties. Written from this project's callers.
package com.frostnerd.preferenceskt.typedpreferences

import android.content.SharedPreferences

abstract class TypedPreferences<PrefType : SharedPreferences>(val sharedPreferences: PrefType) {

    /**
     * Runs [block] with an editor and a listener that it tells of each value it puts, then
     * applies the edit. This stand-in has no change listeners to hand the told values on to.
     */
    fun edit(block: (SharedPreferences.Editor, (String, Any) -> Unit) -> Unit) {
        val editor = sharedPreferences.edit()
        block(editor) { _, _ -> }
        editor.apply()
    }
}
