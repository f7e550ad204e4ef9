package app.prefs

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.StringReader

/**
 * Serializes and deserializes preferences to JSON
 */
object PreferencesJson {

    private val gsonHolder by lazy(LazyThreadSafetyMode.NONE) { GsonBuilder().create() }

    val gson: Gson get() = gsonHolder

    fun toJson(values: Map<String, Any?>): String = gson.toJson(values)

    fun exportPreferences(keys: Set<String>, preferences: SharedPreferences)
            = toJson(preferences.all.filterKeys { keys.contains(it) })

    /**
     * Gson reads every JSON number into a map of Any? as a Double, so the Float and Long branches
     * below are only reached if another reader is configured; the raw string is rescanned to
     * recover the integer form. A whole number whose key [current] holds as a Long stays a Long.
     */
    fun importPreferences(jsonString: String, into: SharedPreferences.Editor, current: SharedPreferences? = null) {
        val map: Map<String, Any?> = gson.fromJson(
                jsonString,
                object : TypeToken<Map<String, Any?>>() {}.type)
        // Null entries are dropped so a JSON null never writes anything; keys that are absent or
        // null keep their current value in the editor.
        val currentValues = current?.all
        map.filterNot { it.value == null }.forEach {
            val key: String = it.key
            when (val value: Any? = it.value) {
                is Boolean -> into.putBoolean(key, value)
                is Long -> into.putLong(key, value)
                is Int -> into.putInt(key, value)
                is Float -> when {
                    currentValues?.get(key) is Long && isLong(key, jsonString) -> into.putLong(key, value.toLong())
                    isInt(key, jsonString) -> into.putInt(key, value.toInt())
                    isLong(key, jsonString) -> into.putLong(key, value.toLong())
                    else -> into.putFloat(key, value)
                }
                is Double -> when {
                    currentValues?.get(key) is Long && isLong(key, jsonString) -> into.putLong(key, value.toLong())
                    // The raw token is checked first so that 5 becomes putInt while 5.0 fails
                    // toIntOrNull and falls through; a value past Int range such as 3000000000
                    // fails here and is caught by isLong.
                    isInt(key, jsonString) -> into.putInt(key, value.toInt())
                    isLong(key, jsonString) -> into.putLong(key, value.toLong())
                    else -> into.putFloat(key, value.toFloat())
                }
                is String -> into.putString(key, value)
                is Set<*> -> into.putStringSet(key, value.map { it.toString() }.toSet())
                is Array<*> -> into.putStringSet(key, value.map { it.toString() }.toSet())
                is List<*> -> into.putStringSet(key, value.map { it.toString() }.toSet())
                else -> Unit
            }
        }
    }

    /** Whether a top-level value stored under [key] in [jsonString] parses as an Int. */
    fun isInt(key: String, jsonString: String): Boolean {
        var reader: JsonReader? = null
        try {
            reader = gson.newJsonReader(StringReader(jsonString))
            reader.beginObject()
            while (reader.hasNext()) {
                // Names are compared exactly and only at the top level.
                if (reader.nextName() == key) {
                    // nextString also accepts numeric tokens and returns their literal text, which
                    // keeps 5 distinct from 5.0; a nested object or boolean throws and the catch
                    // returns false.
                    val value: String? = reader.nextString()
                    if (value?.toIntOrNull() != null) {
                        return true
                    }
                } else {
                    reader.skipValue()
                }
            }
        } catch (e: Throwable) {
            return false
        } finally {
            // A failure while closing is ignored so the result already found is still returned.
            try {
                reader?.close()
            } catch (e: IOException) {
            }
        }
        return false
    }

    /** Whether a top-level value stored under [key] in [jsonString] parses as a Long. */
    fun isLong(key: String, jsonString: String): Boolean {
        var reader: JsonReader? = null
        try {
            reader = gson.newJsonReader(StringReader(jsonString))
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == key) {
                    val value: String? = reader.nextString()
                    if (value?.toLongOrNull() != null) {
                        return true
                    }
                } else {
                    reader.skipValue()
                }
            }
        } catch (e: Throwable) {
            return false
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
            }
        }
        return false
    }

}
