package app.upstream

import dnstunnelproxy.Protocol
import https.HttpsUpstreamAddress
import https.RequestType
import https.ResponseType

/**
 * One address of a [ServerEntry] with the protocols and the DoH request types it takes. Also
 * reached as https.HttpsDnsServerConfiguration.
 */
class ServerAddress<out T : HttpsUpstreamAddress>(
    val id: Int = 0,
    val address: T,
    val protocols: List<Protocol> = emptyList(),
    val preferredProtocol: Protocol? = null,
    val experimental: Boolean = false,
    val requestTypes: Map<RequestType, ResponseType> = mapOf(RequestType.WIREFORMAT_POST to ResponseType.WIREFORMAT)
)
