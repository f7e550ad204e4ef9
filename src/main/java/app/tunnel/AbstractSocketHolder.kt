/*
 * Base packet type that owns a Socket or DatagramSocket, rejects any other Closeable at
 * construction, and closes it at most once while swallowing SocketException.
 */
package app.tunnel

import java.io.Closeable
import java.net.DatagramSocket
import java.net.Socket
import java.net.SocketException

abstract class AbstractSocketHolder<out T : Closeable>
constructor(
    token: ProxyToken,
    val socket: T,
    val udpPacketSize: Int = 4096
) : Packet(token) {

    var closed = false

    init {
        if (socket !is Socket && socket !is DatagramSocket)
            throw IllegalArgumentException("Expected DatagramSocket or Socket, but got ${socket::class.java.simpleName}")
    }

    override fun close() {
        if (!closed) {
            // closed is set before socket.close(), so a repeated close() call is a no-op even when
            // the first attempt failed.
            closed = true
            try {
                socket.close()
            } catch (ex: SocketException) {
            }
        }
    }

}
