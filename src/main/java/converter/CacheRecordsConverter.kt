package converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores the records of a cached response as one JSON object.
 */
class CacheRecordsConverter {
    private val gson = Gson()
    /**
     * The TypeToken keeps the Long value type; without it Gson would read numbers as Double.
     */
    private val mapType = object : TypeToken<Map<String, Long>>() {}.type

    @TypeConverter
    fun toJson(records: Map<String, Long>): String = gson.toJson(records)

    @TypeConverter
    fun fromJson(json: String?): Map<String, Long> =
        if (json == null) emptyMap() else gson.fromJson(json, mapType)
}
