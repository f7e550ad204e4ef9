/*
 * Stores a NetworkUtils value in SharedPreferences as the decimal string of its id and reads it
 * back through property delegation. Reading parses that string and maps it with fromId. Writing
 * goes through the edit block, which also passes the key and new value to the listener.
 */
package app.prefs3

import android.content.SharedPreferences
import com.frostnerd.preferenceskt.typedpreferences.TypedPreferences
import kotlin.reflect.KProperty
import app.preference.Preference

class EnumPreference(key: String, defaultValue: NetworkUtils) :
    Preference<SharedPreferences, NetworkUtils>(key, defaultValue) {
    override fun getValue(
        thisRef: TypedPreferences<SharedPreferences>,
        property: KProperty<*>,
    ): NetworkUtils {
        val mode: NetworkUtils
        // An absent key yields the provider's default. A present value must parse as an int and
        // match a known id.
        if (thisRef.sharedPreferences.contains(key)) {
            mode = NetworkUtils.fromId(
                (thisRef.sharedPreferences.getString(
                    key,
                    NetworkUtils.MONO.id.toString()
                )!!.toInt())
            )!!
        } else {
            mode = defaultProvider().invoke(key)
        }

        return mode
    }

    override fun setValue(
        thisRef: TypedPreferences<SharedPreferences>,
        property: KProperty<*>,
        value: NetworkUtils,
    ) {
        thisRef.edit { editor: SharedPreferences.Editor, listener: (String, Any) -> Unit ->
            editor.putString(key, value.id.toString())
            listener(key, value)
        }
    }

}
