package app.dns.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cache.CachedResponse

@Dao
interface CachedResponseDao {
    @Query("DELETE FROM CachedResponse")
    fun clear()

    /**
     * With the default conflict strategy, one clashing row aborts and rolls back the whole list.
     */
    @Insert
    fun insertAll(cachedResponses: List<CachedResponse>)

    @Query("SELECT * FROM CachedResponse")
    fun getAll(): List<CachedResponse>
}
