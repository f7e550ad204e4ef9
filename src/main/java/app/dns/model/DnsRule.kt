package app.dns.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import converter.DnsRecordTypeConverter
import org.minidns.record.Record

/**
 * A local answer for a host, optionally imported from a HostSource.
 */
@Entity(
    foreignKeys = [ForeignKey(entity = HostSource::class, parentColumns = ["id"], childColumns = ["importedFrom"])],
    indices = [Index("importedFrom"), Index(value = ["host", "type", "stagingType"], unique = true)]
)
/**
 * A second rule with the same host, type and stagingType breaks the unique index. A HostSource
 * still named by importedFrom cannot be deleted while foreign keys are enforced.
 */
@TypeConverters(DnsRecordTypeConverter::class)
data class DnsRule(
    val type: Record.TYPE,
    val host: String,
    val target: String,
    val ipv6Target: String?,
    val importedFrom: Long?,
    val isWildcard: Boolean,
    @PrimaryKey(autoGenerate = true) val id: Long,
    val stagingType: Int
)
