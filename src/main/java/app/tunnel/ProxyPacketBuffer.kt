/*
 * Holds a fixed 100-slot ring of byte arrays queued for the device, and a parallel 100-slot
 * payload table indexed by ProxyToken. Producers call enqueuePacket, and a consumer polls
 * hasQueuedPackets and dequeuePacket. nextToken hands out slot indices for storeData, takeData and
 * clearData. recordForwarded and recordCompleted keep the TunnelState membership and the socket
 * counters in TrafficStats in step.
 */
package app.tunnel

import java.net.DatagramSocket
import java.net.Socket

class ProxyPacketBuffer(
    proxy: ProxyBase,
    forwardedPacketStore: TunnelState,

    @JvmField val trafficStats: TrafficStats
) {
    private val capacity = 100
    private val payloadStore: Array<Any?> = arrayOfNulls(capacity)
    private val pending: Array<ByteArray?> = arrayOfNulls(capacity)
    @Volatile
    private var writeIndex: Int = 0
    @Volatile
    private var readIndex: Int = 0
    @Volatile
    private var tokenSequence: Int = 0

    var proxyRef: ProxyBase? = proxy
    var packetStore: TunnelState? = forwardedPacketStore

    // Queue is ALWAYS forwarding traffic from remote services to the device
    // this flag determines whether writes into the queue are synchronized
    @Volatile
    var isThreadsafe: Boolean = true

    /**
     * Tokens wrap with capacity: the 101st call (sequence 100) yields index 0, the same payload
     * slot as the first.
     */
    fun nextToken(): ProxyToken = ProxyToken(tokenSequence++ % capacity)

    fun enqueuePacket(bytes: ByteArray) {
        // Empty arrays are dropped without touching indices or counters; the counters are bumped
        // outside the lock.
        if(bytes.isNotEmpty()) {
            if (isThreadsafe) {
                synchronized(pending) {
                    pending[writeIndex++ % capacity] = bytes
                }
            } else {
                pending[writeIndex++ % capacity] = bytes
            }
            trafficStats.packetsQueuedToDevice++
            trafficStats.bytesQueuedToDevice += bytes.size
        }
    }

    fun dequeuePacket(): ByteArray? {
        // Indices keep counting up and map to a slot by modulo, so readIndex 100 reads slot 0; the
        // slot is nulled after reading.
        val index = readIndex++ % capacity
        val result = pending[index]
        pending[index] = null
        return result
    }

    fun notifyDatagramSocket(socket: DatagramSocket) {
        proxyRef?.onDatagramSocket(socket)
    }

    fun notifySocket(socket: Socket) {
        proxyRef?.onSocket(socket)
    }

    /**
     * Compares the raw counters, not slot positions, so a full lap of 100 pending packets is not
     * mistaken for an empty queue.
     */
    fun hasQueuedPackets(): Boolean = readIndex != writeIndex

    fun recordForwarded(futureAnswer: Packet) {
        packetStore?.add(futureAnswer)
        trafficStats.openSockets += 1
        trafficStats.totalSockets += 1
    }

    fun storeData(token: ProxyToken, data: Any) {
        payloadStore[token.index] = data
    }

    /**
     * Clears the payload slot of the completed packet's token, taken from its id.
     */
    fun recordCompleted(futureAnswer: Packet) {
        packetStore?.remove(futureAnswer)
        clearData(futureAnswer.id())
        trafficStats.openSockets -= 1
    }

    fun reset(autodestroy: Boolean) {
        payloadStore.fill(null)
        pending.fill(null)
        // Slots are cleared but indices and tokenSequence keep their values; autodestroy also
        // drops both references, so later notify calls and store updates become no-ops.
        if (autodestroy) {
            proxyRef = null
            packetStore = null
        }
    }

    fun takeData(token: ProxyToken): Any? {
        val result = payloadStore[token.index]
        payloadStore[token.index] = null
        return result
    }

    fun clearData(token: ProxyToken) {
        payloadStore[token.index] = null
    }

    fun snapshotStats(): BufferStats {
        val storeCapacity = payloadStore.size
        val queueCapacity = pending.size
        // Sums only occupied slots: arrays of 10 and 20 bytes report 30.
        val queuedBytes = pending.sumOf { it?.size?.toLong() ?: 0L }
        val currentSessionSockets = packetStore?.count() ?: 0
        return BufferStats(
            storeCapacity = storeCapacity,
            queueCapacity = queueCapacity,
            queuedBytes = queuedBytes,
            activeSessionSockets = currentSessionSockets
        )
    }
}
