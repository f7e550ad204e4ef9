package com.renritix.sdns.vpn.vpnservice

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.renritix.waitUntil
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.record.Record
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Plays the host for AdVpnService: hands it the intents the app sent to it, one service instance
 * until it stops itself, as Android does.
 */
class AdVpnHost(private val app: Application) {
    private var controller: ServiceController<AdVpnService>? = null
    /**
     * Each delivery gets a new start id, as Android gives one per start.
     */
    private var startId = 0

    val service: AdVpnService? get() = controller?.get()

    /** Waits for the next intent the app sent to AdVpnService and delivers it. */
    fun deliverNext(): Intent {
        var intent: Intent? = null
        waitUntil {
            // Drains started services up to the first one for AdVpnService; intents for other
            // services before it are dropped, later ones stay queued.
            intent = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == AdVpnService::class.java.name }
            intent != null
        }
        deliver(intent!!)
        return intent!!
    }

    fun deliver(intent: Intent) {
        // Later intents go to the same instance; a new one is built only when none runs.
        val current = controller ?: Robolectric.buildService(AdVpnService::class.java, intent).create()
        controller = current
        current.withIntent(intent).startCommand(0, ++startId)
        // A service that called stopSelf is destroyed, so the next intent builds a fresh instance.
        if (shadowOf(current.get()).isStoppedBySelf) stop()
        // Runs posted work, such as status broadcasts, before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ends the service, as the host does after stopSelf, and resets the state it leaves behind. */
    fun stop() {
        controller?.destroy()
        controller = null
        // 6 is the status the service reports once stopped.
        AdVpnService.vpnStatus = 6
        ShadowTunBuilder.reset()
        ShadowTunOs.reset()
    }

    companion object {
        fun query(name: String, id: Int): ByteArray =
            DnsMessage.builder().setId(id).setRecursionDesired(true).setQuestion(Question(name, Record.TYPE.A)).build().toArray()

        /**
         * An IPv4 or IPv6 packet from the VPN's own address, port 4000, to [to]:[port] (UDP unless
         * [protocol] says otherwise), without checksums.
         */
        fun packet(to: String, payload: ByteArray, port: Int = 53, protocol: Int = 17): ByteArray {
            val destination = InetAddress.getByName(to).address
            val v4 = destination.size == 4
            val header = if (v4) 20 else 40
            // IP header, 8-byte UDP header, payload: a 4-byte payload over IPv4 gives 20 + 8 + 4 =
            // 32 bytes.
            val packet = ByteArray(header + 8 + payload.size)
            if (v4) {
                // Version 4 with a 5-word, 20-byte header; total length at offset 2, protocol at
                // 9.
                packet[0] = 0x45
                put16(packet, 2, packet.size)
                packet[9] = protocol.toByte()
            } else {
                // Version 6; payload length at offset 4 excludes the 40-byte header; next header
                // at 6.
                packet[0] = 0x60
                put16(packet, 4, 8 + payload.size)
                packet[6] = protocol.toByte()
            }
            // Source sits just before destination at the end of the header: IPv4 at 12 and 16,
            // IPv6 at 8 and 24.
            ownAddress(v4).copyInto(packet, header - 2 * destination.size)
            destination.copyInto(packet, header - destination.size)
            // UDP source port, destination port and length; the checksum at header + 6 stays zero.
            put16(packet, header, 4000)
            put16(packet, header + 2, port)
            put16(packet, header + 4, 8 + payload.size)
            payload.copyInto(packet, header + 8)
            return packet
        }

        /**
         * The DNS message of a reply packet, after checking that it goes from [from]:53 back to
         * the query's sender and that its checksums hold.
         */
        fun answerOf(reply: ByteArray, from: String = "10.111.222.2"): DnsMessage {
            // The top nibble of the first byte is the IP version.
            val v4 = reply[0].toInt() shr 4 == 4
            val header = if (v4) 20 else 40
            val size = if (v4) 4 else 16
            val source = reply.copyOfRange(header - 2 * size, header - size)
            val destination = reply.copyOfRange(header - size, header)
            check(InetAddress.getByAddress(source) == InetAddress.getByName(from))
            check(destination.contentEquals(ownAddress(v4)))
            check(u16(reply, header) == 53 && u16(reply, header + 2) == 4000)
            // A valid IPv4 header sums to 0xFFFF, checksum included.
            if (v4) check(sum(reply, 0, 20) == 0xFFFF)
            // UDP pseudo-header: both addresses, protocol 17 and the UDP length.
            val pseudoHeader = sum(source, 0, size) + sum(destination, 0, size) + 17 + reply.size - header
            check(sum(reply, header, reply.size - header, pseudoHeader) == 0xFFFF)
            return DnsMessage(reply.copyOfRange(header + 8, reply.size))
        }

        /** Asks the running VPN's DNS address [via] for [name], through the tun. */
        fun resolve(name: String, via: String = "10.111.222.2"): String {
            // Needs a running VPN; without a tun this throws.
            val device = ShadowTunBuilder.lastDevice!!
            device.write(packet(via, query(name, 1)))
            // A query with no reply fails here rather than returning an empty answer.
            return addressOf(answerOf(device.read()!!, via))
        }

        /** The IPv4 address of the first A record of [answer]. */
        fun addressOf(answer: DnsMessage): String = (answer.answerSection.first().payload as org.minidns.record.A).toString()

        /**
         * The VPN's own addresses; its DNS addresses end in 2 instead.
         */
        private fun ownAddress(v4: Boolean) = InetAddress.getByName(if (v4) "10.111.222.1" else "fd00:111:222::1").address

        /** The ones' complement sum of 16-bit words, folded to 16 bits. */
        private fun sum(data: ByteArray, offset: Int, length: Int, initial: Int = 0): Int {
            var sum = initial.toLong()
            for (i in 0 until length step 2) {
                sum += (data[offset + i].toInt() and 0xFF shl 8) + if (i + 1 < length) data[offset + i + 1].toInt() and 0xFF else 0
            }
            while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum.toInt()
        }

        /**
         * Big-endian 16-bit read.
         */
        private fun u16(data: ByteArray, offset: Int) = (data[offset].toInt() and 0xFF shl 8) or (data[offset + 1].toInt() and 0xFF)

        private fun put16(data: ByteArray, offset: Int, value: Int) {
            data[offset] = (value shr 8).toByte()
            data[offset + 1] = value.toByte()
        }
    }
}
