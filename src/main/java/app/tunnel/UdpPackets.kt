package app.tunnel

import dnstunnelproxy.Envelope
import java.net.InetAddress

/**
 * A UDP datagram read from the device: its addresses and ports, and its payload.
 */
internal class UdpDatagram(val envelope: Envelope, val payload: ByteArray)

/**
 * Reads and writes the IPv4 and IPv6 UDP packets that pass through the tun device. IPv6 packets
 * with extension headers and IPv4 fragments are not read.
 */
internal object UdpPackets {
    private const val UDP = 17
    private const val TTL = 64

    /** Null for anything that is not a whole UDP packet. */
    fun parse(packet: ByteArray): UdpDatagram? {
        if (packet.isEmpty()) return null
        // The high nibble of the first byte is the IP version.
        return when (packet[0].toInt() shr 4 and 0x0F) {
            4 -> parseIpv4(packet)
            6 -> parseIpv6(packet)
            else -> null
        }
    }

    /**
     * The packet that answers the datagram of [envelope] with [payload]: from its destination back
     * to its source, with the IPv4 header and UDP checksums filled in.
     */
    fun build(envelope: Envelope, payload: ByteArray): ByteArray {
        val from = envelope.destinationAddress.address
        val to = envelope.sourceAddress.address
        // Headers without options; the length of the answer's source address picks the IP version.
        val headerLength = if (from.size == 4) 20 else 40
        val udpLength = 8 + payload.size
        val packet = ByteArray(headerLength + udpLength)
        if (from.size == 4) {
            // 0x45 is version 4 with a header of 5 words, which is 20 bytes.
            packet[0] = 0x45
            // The total length includes the header: 20 + 8 + a 100-byte payload gives 128.
            put16(packet, 2, packet.size)
            packet[8] = TTL.toByte()
            packet[9] = UDP.toByte()
            from.copyInto(packet, 12)
            to.copyInto(packet, 16)
            // Computed while the checksum field is still zero, as the checksum requires.
            put16(packet, 10, checksum(packet, 0, 20, 0))
        } else {
            // 0x60 is version 6, with traffic class and flow label zero.
            packet[0] = 0x60
            // The IPv6 payload length leaves out the 40-byte fixed header.
            put16(packet, 4, udpLength)
            packet[6] = UDP.toByte()
            packet[7] = TTL.toByte()
            from.copyInto(packet, 8)
            to.copyInto(packet, 24)
        }
        // Ports are swapped, since the answer goes back the other way.
        put16(packet, headerLength, envelope.destinationPort)
        put16(packet, headerLength + 2, envelope.sourcePort)
        put16(packet, headerLength + 4, udpLength)
        payload.copyInto(packet, headerLength + 8)
        // The pseudo header: both addresses, the protocol and the UDP length.
        val pseudoHeader = sum(from) + sum(to) + UDP + udpLength
        val udpChecksum = checksum(packet, headerLength, udpLength, pseudoHeader)
        // A computed zero is sent as 0xFFFF, because zero in this field means no checksum.
        put16(packet, headerLength + 6, if (udpChecksum == 0) 0xFFFF else udpChecksum)
        return packet
    }

    private fun parseIpv4(packet: ByteArray): UdpDatagram? {
        if (packet.size < 20) return null
        // The header length counts 32-bit words, so 5 gives 20 bytes.
        val headerLength = (packet[0].toInt() and 0x0F) * 4
        val totalLength = u16(packet, 2)
        // Bytes past totalLength are ignored.
        if (headerLength < 20 || totalLength > packet.size || totalLength < headerLength + 8) return null
        if (packet[9].toInt() and 0xFF != UDP) return null
        // More-fragments flag or a fragment offset
        if (u16(packet, 6) and 0x3FFF != 0) return null
        val source = InetAddress.getByAddress(packet.copyOfRange(12, 16))
        val destination = InetAddress.getByAddress(packet.copyOfRange(16, 20))
        return parseUdp(packet, headerLength, totalLength, source, destination)
    }

    private fun parseIpv6(packet: ByteArray): UdpDatagram? {
        // 48 is the 40-byte fixed header plus the 8-byte UDP header.
        if (packet.size < 48) return null
        // Next header must be UDP itself, so any extension header rejects the packet.
        if (packet[6].toInt() and 0xFF != UDP) return null
        val end = 40 + u16(packet, 4)
        if (end > packet.size) return null
        val source = InetAddress.getByAddress(packet.copyOfRange(8, 24))
        val destination = InetAddress.getByAddress(packet.copyOfRange(24, 40))
        return parseUdp(packet, 40, end, source, destination)
    }

    private fun parseUdp(packet: ByteArray, start: Int, end: Int, source: InetAddress, destination: InetAddress): UdpDatagram? {
        if (start + 8 > end) return null
        val udpLength = u16(packet, start + 4)
        // The UDP length bounds the payload; bytes up to end beyond it are dropped.
        if (udpLength < 8 || start + udpLength > end) return null
        val envelope = Envelope(source, u16(packet, start), destination, u16(packet, start + 2))
        return UdpDatagram(envelope, packet.copyOfRange(start + 8, start + udpLength))
    }

    /**
     * Big-endian, which is network byte order.
     */
    private fun u16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF shl 8) or (data[offset + 1].toInt() and 0xFF)

    private fun put16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 8).toByte()
        data[offset + 1] = value.toByte()
    }

    private fun sum(address: ByteArray): Long = checksumSum(address, 0, address.size, 0)

    private fun checksumSum(data: ByteArray, offset: Int, length: Int, initial: Long): Long {
        var sum = initial
        var i = 0
        while (i + 1 < length) {
            sum += u16(data, offset + i)
            i += 2
        }
        // An odd last byte is summed as the high byte of a zero-padded word.
        if (i < length) sum += (data[offset + i].toInt() and 0xFF shl 8).toLong()
        return sum
    }

    /** The internet checksum (RFC 1071) of the bytes, started from [initial]. */
    private fun checksum(data: ByteArray, offset: Int, length: Int, initial: Long): Int {
        var sum = checksumSum(data, offset, length, initial)
        // Folds the carries back in: 0x12345 becomes 0x2346.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        // Ones' complement, kept to 16 bits.
        return sum.inv().toInt() and 0xFFFF
    }
}
