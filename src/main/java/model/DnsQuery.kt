package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import converter.DnsRecordTypeConverter
import converter.ResponseSourceConverter
import converter.StringListConverter
import org.minidns.record.Record
import upstream.ResponseSourceHolder

/**
 * One logged DNS question and the answers it got; an id of 0 is assigned on insert.
 */
@Entity
@TypeConverters(DnsRecordTypeConverter::class, ResponseSourceConverter::class, StringListConverter::class)
data class DnsQuery(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val type: Record.TYPE,
    val name: String,
    val askedServer: String?,
    val responseSource: ResponseSourceHolder.Source,
    val questionTime: Long,
    val responseTime: Long,
    val responses: List<String>,
    val isHostBlockedByDnsServer: Boolean
) {
    /** The queried name, as the log's tabs show it. */
    fun title(): String = name
}
