package app.dns.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A hosts list the DNS rules are imported from; its url is kept in the source column.
 */
@Entity
data class HostSource(
    val name: String,
    @ColumnInfo(name = "source") val url: String,
    val whitelistSource: Boolean,
    @PrimaryKey(autoGenerate = true) val id: Long,
    val enabled: Boolean,
    val ruleCount: Int?,
    val checksum: String?
)
