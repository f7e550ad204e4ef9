package converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a list of strings as one JSON array.
 */
class StringListConverter {
    private val gson = Gson()
    private val listType = object : TypeToken<List<String>>() {}.type

    @TypeConverter
    fun toJson(list: List<String>): String = gson.toJson(list)

    @TypeConverter
    fun fromJson(json: String?): List<String> =
        if (json == null) emptyList() else gson.fromJson(json, listType)
}
