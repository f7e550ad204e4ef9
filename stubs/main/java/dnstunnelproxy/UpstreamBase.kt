// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): an upstream
// that the tunnel forwards the device's DNS queries to. Written for this project from its callers.
package dnstunnelproxy

import app.tunnel.PacketProxy
import app.tunnel.ProxyToken
import org.minidns.dnsmessage.DnsMessage

abstract class UpstreamBase {
    /**
     * Sends [dnsMessage] upstream. The answer goes back through the attached proxy's buffer as a
     * Packet keyed by [deviceWriteToken].
     */
    abstract fun forward(deviceWriteToken: ProxyToken, dnsMessage: DnsMessage, originalEnvelope: Envelope, realDestination: AddressRegistry)

    abstract fun attachProxy(packetProxy: PacketProxy)

    abstract fun close()
}
