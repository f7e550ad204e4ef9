package app.tunnel

/**
 * The requests in flight. Pollable ones are watched by the tunnel's polling thread
 * ([queuedPackets]); the others are checked by its second thread ([pendingPackets]).
 */
class TunnelState(logger: Logger?) {
    private val packets = mutableListOf<Packet>()
    /**
     * Volatile, because both tunnel threads read it through isActive without the list lock.
     */
    @Volatile
    private var stopped = false

    fun add(packet: Packet) {
        synchronized(packets) { packets.add(packet) }
    }

    fun remove(packet: Packet) {
        synchronized(packets) { packets.remove(packet) }
    }

    fun count(): Int = synchronized(packets) { packets.size }

    /**
     * Returns a copy, so callers may iterate while other threads add or remove.
     */
    fun queuedPackets(): List<Packet> = synchronized(packets) { packets.filter { it is PollablePacket } }

    fun pendingPackets(): List<Packet> = synchronized(packets) { packets.filter { it !is PollablePacket } }

    /** Which thread checks the requests changes nothing here. */
    fun setPolling(polling: Boolean) {}

    /** Both threads may write answers to the device while the tunnel is up. */
    fun isActive(): Boolean = !stopped

    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
        if (stopped) {
            // Copies and clears under the lock, then closes outside it, so no close runs while the
            // lock is held.
            val all = synchronized(packets) { packets.toList().also { packets.clear() } }
            all.forEach { it.close() }
        }
    }

    fun onPacketsCompleted(completed: List<Packet>) {
        completed.forEach { it.close() }
    }

    fun onPacketsFailed(failed: List<Packet>) {
        failed.forEach { it.close() }
    }
}
