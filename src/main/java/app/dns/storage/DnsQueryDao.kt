package app.dns.storage

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import model.DnsQuery

@Dao
interface DnsQueryDao {
    @Query("DELETE FROM DnsQuery")
    fun clear()

    @Insert
    fun insertAll(dnsQueries: List<DnsQuery>)

    @Insert
    fun insert(dnsQuery: DnsQuery)

    @Update
    fun update(dnsQuery: DnsQuery)

    @Query("SELECT * FROM DnsQuery")
    fun getAllQueries(): LiveData<List<DnsQuery>>

    /**
     * With showUpstream off, UPSTREAM rows appear only when showUpstreamPending is on and
     * responseTime is above 0. CACHE_AND_LOCALRESOLVER rows appear if either showCache or
     * showLocal is on.
     */
    @Query("SELECT * FROM DnsQuery WHERE (responseSource='UPSTREAM' AND (:showUpstream=1 OR (:showUpstreamPending=1 AND responseTime>0))) OR (responseSource='CACHE' AND :showCache=1) OR (responseSource='LOCALRESOLVER' AND :showLocal=1) OR (responseSource='CACHE_AND_LOCALRESOLVER' AND (:showCache=1 OR :showLocal=1)) OR (responseSource='OTHER' AND :showUpstream=1)")
    fun getFilteredQueries(showUpstream: Boolean, showCache: Boolean, showLocal: Boolean, showUpstreamPending: Boolean): LiveData<List<DnsQuery>>

    /**
     * A substring match: '%' and '_' inside name act as wildcards, and SQLite's LIKE ignores ASCII
     * case.
     */
    @Query("SELECT * FROM DnsQuery WHERE name LIKE '%' || :name || '%'")
    fun getQueryWhereNameMatch(name: String): LiveData<List<DnsQuery>>

    /**
     * The whole source filter sits in parentheses, so the name match applies to every source.
     */
    @Query("SELECT * FROM DnsQuery WHERE (responseSource='UPSTREAM' AND (:showUpstream=1 OR (:showUpstreamPending=1 AND responseTime>0)) OR (responseSource='CACHE' AND :showCache=1) OR (responseSource='LOCALRESOLVER' AND :showLocal=1) OR (responseSource='CACHE_AND_LOCALRESOLVER' AND (:showCache=1 OR :showLocal=1)) OR (responseSource='OTHER' AND :showUpstream=1)) AND name LIKE '%' || :name || '%'")
    fun getFilteredQueriesWhereNameMatch(name: String, showUpstream: Boolean, showCache: Boolean, showLocal: Boolean, showUpstreamPending: Boolean): LiveData<List<DnsQuery>>

    @Query("SELECT COUNT(*) FROM DnsQuery")
    fun getCount(): Int

    /**
     * offset counts rows skipped, e.g. limit 100 with offset 200 returns at most rows 201..300.
     */
    @Query("SELECT * FROM DnsQuery LIMIT :limit OFFSET :offset")
    fun getQueriesPage(limit: Long, offset: Long): List<DnsQuery>
}
