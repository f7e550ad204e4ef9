/*
 * Filter for the known-server lookup: it keeps each known server that lists an address with
 * exactly this host and port, and it matches nothing when a path is given.
 */
package com.renritix.sdns.ui

import https.HttpsDnsServerInformation

class ServerFilter(private val path: String?, private val host: String, private val port: Int) : (Map<Int, HttpsDnsServerInformation>) -> List<HttpsDnsServerInformation> {
     override fun invoke(allServer: Map<Int, HttpsDnsServerInformation>): List<HttpsDnsServerInformation> {
        // Addresses with a path are never matched against known servers
        return if(path != null) {
            emptyList()
        } else {
            val toReturn = arrayListOf<HttpsDnsServerInformation>()
            allServer.values.forEach { s ->
                if(s.servers.any { k -> k.address.host == host && k.address.port == port}) {
                    toReturn.add(s)
                }
            }
            toReturn
        }
    }
}
