package app.tunnel

/**
 * Turns what the device writes into requests upstream, and answers into packets for the device.
 * TunnelRunner attaches it to the tunnel's buffer before the first packet.
 */
abstract class PacketProxy {
    /**
     * Null until attach runs; only attach sets it.
     */
    var buffer: ProxyPacketBuffer? = null
        private set

    /**
     * Overrides must call super, or buffer stays null for every later call.
     */
    open fun attach(buffer: ProxyPacketBuffer) {
        this.buffer = buffer
    }

    /** A packet read from the device. */
    abstract fun send(token: ProxyToken, packet: ByteArray)

    /** The answer to the request of [token]. */
    abstract fun deliver(token: ProxyToken, result: DataResult)

    /** The request of [packet] ended without an answer. */
    abstract fun fail(packet: Packet, error: Throwable?)

    /** Drops every request in flight. */
    abstract fun clear()

    /** The tunnel is shutting down. */
    abstract fun stop()
}
