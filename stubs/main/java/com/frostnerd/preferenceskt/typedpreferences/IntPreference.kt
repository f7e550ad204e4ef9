// Stand-in for the unserved library com.frostnerd.preferenceskt (typedpreferences): an Int value
// of TypedPreferences. Written from this project's callers.
package com.frostnerd.preferenceskt.typedpreferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class IntPreference<PrefType : SharedPreferences>(val key: String, private val defaultValue: Int) :
    ReadWriteProperty<TypedPreferences<PrefType>, Int> {

    override fun getValue(thisRef: TypedPreferences<PrefType>, property: KProperty<*>): Int =
        thisRef.sharedPreferences.getInt(key, defaultValue)

    override fun setValue(thisRef: TypedPreferences<PrefType>, property: KProperty<*>, value: Int) {
        thisRef.edit { editor, listener ->
            editor.putInt(key, value)
            listener(key, value)
        }
    }
}
