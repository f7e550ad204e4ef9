package cache

import androidx.room.Entity
import androidx.room.TypeConverters
import converter.CacheRecordsConverter
import converter.DnsRecordTypeConverter
import org.minidns.record.Record

/**
 * A cached answer: one row per name and record type; records maps each answer to its expiry time.
 */
@Entity(primaryKeys = ["dnsName", "type"])
@TypeConverters(DnsRecordTypeConverter::class, CacheRecordsConverter::class)
data class CachedResponse(
    val dnsName: String,
    val type: Record.TYPE,
    val records: Map<String, Long>
)
