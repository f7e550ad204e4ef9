package app.dns.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.dns.model.HostSource

@Dao
interface HostSourceDao {
    @Insert
    fun insert(sources: Collection<HostSource>)

    /**
     * The column is named source, not url, because HostSource maps url to it.
     */
    @Query("UPDATE HostSource SET source = :url WHERE id = :id")
    fun updateUrl(id: Long, url: String)
}
