package app.tunnel

import dnstunnelproxy.AddressRegistry
import dnstunnelproxy.Envelope
import dnstunnelproxy.UpstreamBase
import org.minidns.dnsmessage.DnsMessage
import java.net.InetAddress

/**
 * Hands the DNS queries that the device sends over UDP to port 53 to the upstream, and writes the
 * answers back as UDP packets from the address the query was sent to. Anything else, and anything
 * that does not parse, is dropped. A query that fails upstream is answered with SERVFAIL.
 *
 * A query sent to an address in [destinations] goes to the server it maps to; any other query
 * goes to the address it was sent to.
 */
class DnsPacketProxy(
    private val upstream: UpstreamBase,
    private val destinations: Map<InetAddress, AddressRegistry> = emptyMap()
) : PacketProxy() {

    private class PendingQuery(val envelope: Envelope, val query: DnsMessage)

    init {
        /**
         * Registering in init means the upstream knows this proxy before the first send.
         */
        upstream.attachProxy(this)
    }

    override fun send(token: ProxyToken, packet: ByteArray) {
        val datagram = UdpPackets.parse(packet) ?: return
        val envelope = datagram.envelope
        // Only the port is checked; traffic to any address on port 53 is treated as DNS.
        if (envelope.destinationPort != 53) return
        val query = try {
            DnsMessage(datagram.payload)
        } catch (e: Exception) {
            return
        }
        // qr marks a response, so a response sent toward port 53 is dropped.
        if (query.qr) return
        // The query is stored before forwarding, so an answer that comes back at once still finds
        // it. With no buffer nothing is stored, and the answer is later dropped.
        buffer?.storeData(token, PendingQuery(envelope, query))
        val destination = destinations[envelope.destinationAddress]
            ?: AddressRegistry(envelope.destinationAddress, envelope.destinationPort)
        upstream.forward(token, query, envelope, destination)
    }

    override fun deliver(token: ProxyToken, result: DataResult) {
        // A token already taken or never stored is ignored, so a second answer for one query is
        // dropped.
        val pending = buffer?.takeData(token) as? PendingQuery ?: return
        buffer?.enqueuePacket(UdpPackets.build(pending.envelope, result.data))
    }

    override fun fail(packet: Packet, error: Throwable?) {
        val pending = buffer?.takeData(packet.id()) as? PendingQuery ?: return
        // The SERVFAIL reply keeps the query's id and question, so it still pairs with the
        // device's query.
        val answer = pending.query.getResponseBuilder(DnsMessage.RESPONSE_CODE.SERVER_FAIL).build()
        buffer?.enqueuePacket(UdpPackets.build(pending.envelope, answer.toArray()))
    }

    /** The queries in flight live in the tunnel's buffer, which the tunnel clears itself. */
    override fun clear() {}

    override fun stop() {
        upstream.close()
    }
}
