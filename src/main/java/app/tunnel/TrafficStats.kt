/*
 * Mutable traffic counters for one tunnel, written directly by code such as ProxyPacketBuffer,
 * plus two smoothed timing estimates. session links to a ProxyPacketBuffer, so getSessionStats
 * returns its live snapshot, or null when no buffer is attached.
 */
package app.tunnel

import kotlin.math.max
import kotlin.math.min

class TrafficStats(
    // Bytes received including all headers required to send data
    var totalBytesRx: Long = 0,

    // Bytes sent including all headers required to send data
    var totalBytesTx: Long = 0,

    // Bytes received excluding any header size, ONLY data
    var dataBytesRx: Long = 0,
    var dataBytesTx: Long = 0,

    var packetsFromDevice: Long = 0,

    var packetsSentToDevice: Long = 0,
    var packetsQueuedToDevice: Long = 0,

    var bytesFromDevice: Long = 0,
    var bytesSentToDevice: Long = 0,
    var bytesQueuedToDevice: Long = 0,

    var openSockets: Long = 0,
    var totalSockets: Long = 0
) {
    var session: ProxyPacketBuffer? = null

    var smoothedLatency: Long = 0
    var smoothedRtt: Long = 0
    var failedPackets: Long = 0

    fun updateSmoothedLatency(oneLatency: Long) {
        // Zero means no sample yet, so the first sample is taken as-is. Later samples are clamped
        // to between 0.3 and 1.75 times the estimate, then blended 80/20: with 100 stored, 300
        // clamps to 175 giving 115, and 10 clamps to 30 giving 86.
        smoothedLatency =
            if (smoothedLatency != 0L) {
                max(
                    min(oneLatency, (smoothedLatency * 1.75).toLong()),
                    (smoothedLatency * 0.3).toLong()
                ).let { clamped ->
                    (smoothedLatency * 0.8 + clamped * 0.2).toLong()
                }
            } else
                oneLatency
    }

    fun updateSmoothedRtt(oneLatency: Long) {
        // Same clamped 80/20 blend as updateSmoothedLatency, kept in its own field so RTT and
        // latency samples never mix.
        smoothedRtt =
            if (smoothedRtt != 0L) {
                max(
                    min(oneLatency, (smoothedRtt * 1.75).toLong()),
                    (smoothedRtt * 0.3).toLong()
                ).let { clamped ->
                    (smoothedRtt * 0.8 + clamped * 0.2).toLong()
                }
            } else
                oneLatency
    }

    fun getSessionStats(): BufferStats? {
        return session?.snapshotStats()
    }

    override fun toString(): String {
        // Lists only the counters; the smoothed values, failedPackets and session stats are left
        // out.
        return "TrafficStats(totalBytesTx=$totalBytesTx, dataBytesRx=$dataBytesRx, dataBytesTx=$dataBytesTx, " +
                "totalBytesRx=$totalBytesRx, openSockets=$openSockets, totalSockets=$totalSockets, " +
                "packetsSentToDevice=$packetsSentToDevice, packetsQueuedToDevice=$packetsQueuedToDevice, " +
                "packetsReceivedFromDevice=$packetsFromDevice, bytesFromDevice=$bytesFromDevice, " +
                "bytesQueuedToDevice=$bytesQueuedToDevice, bytesSentToDevice=$bytesSentToDevice)"
    }
}
