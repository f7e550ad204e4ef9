/*
 * Provides a Protocol whose name comes from a ProtocolName built from "QUIC"; one shared instance
 * is used throughout the server catalogue.
 */
package quic

import dnstunnelproxy.Protocol
import https.ProtocolName

class QuicProtocol : Protocol {
    private val prot = ProtocolName("QUIC")

    override fun name(): String {
        return prot.name()
    }

    companion object {
        val instance = QuicProtocol()
    }
}
