// Stand-in for the unserved DNS-over-HTTPS client library (package https): the catalogue of known
// DoH servers. The catalogue is the app's own list in HttpsDnsTransport.
package https

import quic.HttpsDnsTransport

object HttpsDnsHandle {
    /** Hands the known servers, by id, to [filter] and returns what it picks. */
    fun findKnownServers(filter: (Map<Int, HttpsDnsServerInformation>) -> List<HttpsDnsServerInformation>): List<HttpsDnsServerInformation> =
        HttpsDnsTransport.awaitServers { filter(it) }
}
