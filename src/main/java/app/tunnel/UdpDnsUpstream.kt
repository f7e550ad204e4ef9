package app.tunnel

import dnstunnelproxy.AddressRegistry
import dnstunnelproxy.Envelope
import dnstunnelproxy.UpstreamBase
import org.minidns.dnsmessage.DnsMessage
import quic.ResponseCallback
import quic.ResponseHolder
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.Executors

/**
 * Plain DNS: sends each query over UDP from its own socket, which the tunnel protects, to the
 * server it is addressed to. A worker thread waits up to [timeoutMs] for the answer and fills the
 * ResponseHolder that the tunnel checks through a ResponseCallback.
 */
class UdpDnsUpstream(private val timeoutMs: Int = 5000) : UpstreamBase() {
    private val executor = Executors.newCachedThreadPool()
    @Volatile
    private var packetProxy: PacketProxy? = null

    override fun forward(deviceWriteToken: ProxyToken, dnsMessage: DnsMessage, originalEnvelope: Envelope, realDestination: AddressRegistry) {
        // Before attachProxy or after close, the query is dropped and no callback is recorded.
        val buffer = packetProxy?.buffer ?: return
        val dataHolder = ResponseHolder()
        // Recorded before the worker starts, so the tunnel already watches the holder when the
        // answer lands.
        buffer.recordForwarded(ResponseCallback(deviceWriteToken, dataHolder, dnsMessage.id))
        executor.execute { exchange(buffer, dnsMessage, realDestination, dataHolder) }
    }

    override fun attachProxy(packetProxy: PacketProxy) {
        this.packetProxy = packetProxy
    }

    override fun close() {
        packetProxy = null
        executor.shutdownNow()
    }

    private fun exchange(buffer: ProxyPacketBuffer, query: DnsMessage, destination: AddressRegistry, dataHolder: ResponseHolder) {
        try {
            DatagramSocket().use { socket ->
                buffer.notifyDatagramSocket(socket)
                // With no answer, receive throws SocketTimeoutException, an IOException, after
                // timeoutMs.
                socket.soTimeout = timeoutMs
                // Once connected, the socket receives no datagrams from any other address.
                socket.connect(destination.address, destination.port)
                socket.send(query.asDatagram(destination.address, destination.port))
                val answer = DatagramPacket(ByteArray(MAX_ANSWER_SIZE), MAX_ANSWER_SIZE)
                socket.receive(answer)
                // Trimmed to the bytes received, not the whole 65507-byte buffer.
                dataHolder.data = answer.data.copyOf(answer.length)
            }
        } catch (e: IOException) {
            dataHolder.exception = e
        }
        // Set last: the callback reads hasFinished as the sign that the other fields are final.
        dataHolder.hasFinished = true
    }

    private companion object {
        /**
         * Largest UDP payload over IPv4: 65535 minus 20 IP and 8 UDP header bytes.
         */
        const val MAX_ANSWER_SIZE = 65507
    }
}
