package converter

import androidx.room.TypeConverter
import upstream.ResponseSourceHolder

/**
 * Stores where a response came from by its name, as the query log filters compare it.
 */
class ResponseSourceConverter {
    @TypeConverter
    fun toName(source: ResponseSourceHolder.Source): String = source.name

    /**
     * valueOf throws for a stored name that is no longer in the enum, so renaming a constant
     * breaks old rows.
     */
    @TypeConverter
    fun fromName(name: String): ResponseSourceHolder.Source = ResponseSourceHolder.Source.valueOf(name)
}
