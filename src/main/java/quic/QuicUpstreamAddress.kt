/*
 * Defines the HTTPS upstream address type used for QUIC servers. It has the same defaults as its
 * parent, port 443 and /dns-query, but reports its own type name. The companion registers a JSON
 * reader under that name, which parses a parent address and rewraps it. The rewrap keeps the host,
 * port and path but drops any host addresses, and a null parse stays null.
 */
package quic

import com.google.gson.stream.JsonReader
import dnstunnelproxy.AddressRegistry
import https.HttpsUpstreamAddress

open class QuicUpstreamAddress(
    host: String,
    port: Int = 443,
    urlPath: String? = "/dns-query",
    hostAddresses: Collection<String>? = null
) : HttpsUpstreamAddress(
    host,
    port,
    urlPath,
    hostAddresses
) {
    companion object {
        init {
            AddressRegistry.registry.register("QuicUpstreamAddress") { reader: JsonReader ->
                val address = HttpsUpstreamAddress.read(reader)
                if (address == null) null else QuicUpstreamAddress(address)
            }
        }
    }

    constructor(address: HttpsUpstreamAddress) : this(address.host, address.port, address.urlPath, null)


    override fun toString(): String {
        return "QuicUpstreamAddress(urlPath=$urlPath) ${super.toString()}"
    }

    override fun typeName(): String {
        return "QuicUpstreamAddress"
    }
}
