package server.dao

import com.renritix.sdns.data.entity.DnsServer

/**
 * Room DAO for the server_info table; ServerDaoImpl holds the queries.
 */
interface DnsDao {
    suspend fun insert(dnsServer: DnsServer)

    suspend fun deleteByKey(key: String)

    /**
     * type is compared with DnsServer.type, which holds a DnsType name such as Public.
     */
    suspend fun getServersByType(type: String): List<DnsServer>

    suspend fun getAllServers(): List<DnsServer>

    suspend fun insertAll(servers: ArrayList<DnsServer>)
}
