package quic

import app.upstream.ServerEntry
import https.UrlConnector
import java.net.Socket

/**
 * The DNS-over-HTTPS upstream DnsVpnService forwards the device's queries to: the addresses of
 * [serverInformation], each query POSTed to the first. Every socket it opens goes to [onSocket].
 */
class DohUpstream(serverInformation: ServerEntry<*>, onSocket: ((Socket) -> Unit)?) : HttpsDnsTransport(
    serverInformation.addresses().map { it as? QuicUpstreamAddress ?: QuicUpstreamAddress(it) },
    5000,
    UrlConnector(serverInformation.addresses(), onSocket)
)
