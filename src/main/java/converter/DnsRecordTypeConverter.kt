package converter

import androidx.room.TypeConverter
import org.minidns.record.Record

/**
 * Stores a record type as its numeric DNS value.
 */
class DnsRecordTypeConverter {
    /**
     * Stored as the DNS wire type number; for example, A is 1 and AAAA is 28.
     */
    @TypeConverter
    fun toInt(type: Record.TYPE): Int = type.value

    @TypeConverter
    fun fromInt(value: Int): Record.TYPE = Record.TYPE.getType(value)
}
