package app.preference

import android.content.SharedPreferences
import com.frostnerd.preferenceskt.typedpreferences.TypedPreferences
import kotlin.reflect.KProperty

/**
 * A value stored under [key], read and written as a delegated property of [TypedPreferences].
 */
abstract class Preference<PrefType : SharedPreferences, T>(val key: String, private val defaultValue: T) {

    /** Gives the value of a key that is not stored. */
    fun defaultProvider(): (String) -> T = { defaultValue }

    /**
     * Both operators take TypedPreferences of PrefType, so a Preference can only be delegated
     * inside a preferences class of that type.
     */
    abstract operator fun getValue(thisRef: TypedPreferences<PrefType>, property: KProperty<*>): T

    abstract operator fun setValue(thisRef: TypedPreferences<PrefType>, property: KProperty<*>, value: T)
}
