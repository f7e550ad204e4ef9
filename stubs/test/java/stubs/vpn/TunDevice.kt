// Stand-in for the tun device that VpnService.Builder.establish() opens on Android: two connected
// UDP sockets on 127.0.0.1, so that one datagram is one IP packet, as on a tun descriptor. The app
// gets one end as its tun descriptor; a test writes raw IP packets into the other end and reads
// the packets the app writes back.
package stubs.vpn

import android.net.LinkAddress
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.nio.channels.DatagramChannel

class TunDevice(
    /** The DNS servers the VPN was built with. */
    val dnsServers: List<InetAddress>,
    /** The addresses the VPN was built with. */
    val addresses: List<LinkAddress>
) : Closeable {
    private val appEnd = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val testEnd = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

    /** The app's end: the descriptor behind the ParcelFileDescriptor that establish() returns. */
    val appDescriptor: FileDescriptor

    init {
        appEnd.connect(testEnd.localSocketAddress)
        testEnd.connect(appEnd.localAddress)
        appDescriptor = Descriptors.of(appEnd)
    }

    /** Hands one raw IP packet to the app, as if the device had sent it into the VPN. */
    fun write(packet: ByteArray) {
        testEnd.send(DatagramPacket(packet, packet.size))
    }

    /**
     * The next IP packet the app wrote to the tun, or null when none comes within [timeoutMs] or
     * the app's end is closed.
     */
    fun read(timeoutMs: Int = 5000): ByteArray? {
        testEnd.soTimeout = timeoutMs
        val packet = DatagramPacket(ByteArray(65535), 65535)
        return try {
            testEnd.receive(packet)
            packet.data.copyOf(packet.length)
        } catch (e: SocketTimeoutException) {
            null
        } catch (e: PortUnreachableException) {
            null
        }
    }

    /**
     * Closes the app's end: through a JDK stream on its descriptor, which marks the descriptor
     * closed for every stream the app has on it.
     */
    fun closeAppEnd() {
        if (appDescriptor.valid()) FileInputStream(appDescriptor).close()
    }

    override fun close() {
        testEnd.close()
        try {
            appEnd.close()
        } catch (e: IOException) {
        }
    }
}
