/*
 * Shorthand that builds an IntPreference for a key and default, with the preferences type given as
 * a reified argument.
 */
package app.prefs3

import android.content.SharedPreferences
import com.frostnerd.preferenceskt.typedpreferences.IntPreference

inline fun <reified PrefType : SharedPreferences> intPreference(key: String, defaultValue: Int) =
    IntPreference<PrefType>(key, defaultValue)
