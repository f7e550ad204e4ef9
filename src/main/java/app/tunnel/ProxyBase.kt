package app.tunnel

import android.net.VpnService
import java.net.DatagramSocket
import java.net.Socket

/**
 * The verbose message is a lambda, so an implementation can skip building it.
 */
interface Logger {
    fun info(message: String)
    fun debug(message: String)
    fun verbose(message: () -> String)
}

interface ErrorLogger {
    fun logError(error: Throwable, fatal: Boolean)
    fun onPacketError(packet: Packet, error: Throwable?)
}

/**
 * Base of the tunnel: hands every socket it opens to the protector, so the socket bypasses the
 * VPN.
 */
abstract class ProxyBase(
    private val socketProtector: SocketProtector,
    val logger: Logger?,
    val errorLogger: ErrorLogger?
) {
    /**
     * Two overloads, since VpnService.protect takes either a Socket or a DatagramSocket.
     */
    interface SocketProtector {
        fun protect(socket: Socket): Boolean
        fun protect(socket: DatagramSocket): Boolean

        companion object {
            /** Protects the sockets through [service], so they bypass its VPN. */
            fun of(service: VpnService): SocketProtector = object : SocketProtector {
                override fun protect(socket: Socket): Boolean = service.protect(socket)
                override fun protect(socket: DatagramSocket): Boolean = service.protect(socket)
            }
        }
    }

    interface SocketListener {
        fun onSocket(socket: Socket)
        fun onDatagramSocket(socket: DatagramSocket)
    }

    /**
     * Call before the socket connects, so its traffic does not go back into the tunnel.
     */
    fun onSocket(socket: Socket) {
        // The Boolean from protect is not checked here.
        socketProtector.protect(socket)
    }

    fun onDatagramSocket(socket: DatagramSocket) {
        socketProtector.protect(socket)
    }
}
