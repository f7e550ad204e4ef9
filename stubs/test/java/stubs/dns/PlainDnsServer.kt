// Stand-in for a plain DNS server (DNS over UDP, port 53) that tests and the start example point
// the app at: it answers A queries for the names of its zone and NXDOMAIN for any other name.
// It listens on a 127.0.0.x address; port 53 needs root, as tests run.
package stubs.dns

import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsname.DnsName
import org.minidns.record.A
import org.minidns.record.Record
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class PlainDnsServer(
    address: String,
    /** Host name to IPv4 address. */
    zone: Map<String, String>,
    port: Int = 53
) : Closeable {
    private val zone = zone.entries.associate { (name, ip) -> DnsName.from(name).ace.lowercase() to ip }
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName(address), port))

    /** The queries received, in order. */
    val queries: MutableList<DnsMessage> = Collections.synchronizedList(mutableListOf())

    private val thread = Thread(::serve, "plain dns server $address").apply {
        isDaemon = true
        start()
    }

    private fun serve() {
        // Only UDP is served; a DNS server on port 53 also takes TCP.
        val buffer = ByteArray(65535)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                val query = DnsMessage(packet.data.copyOf(packet.length))
                queries.add(query)
                val answer = answer(query).toArray()
                socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            } catch (e: IOException) {
                if (socket.isClosed) break
            }
        }
    }

    private fun answer(query: DnsMessage): DnsMessage = answer(query, zone)

    override fun close() {
        socket.close()
        thread.join(1000)
    }

    companion object {
        /** The answer to [query] from [zone] (name -> IPv4 address); NXDOMAIN for other names. */
        fun answer(query: DnsMessage, zone: Map<String, String>): DnsMessage {
            val question = query.question
                ?: return query.getResponseBuilder(DnsMessage.RESPONSE_CODE.FORMAT_ERR).build()
            val address = zone[question.name.ace.lowercase()]
                ?: return query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NX_DOMAIN).setRecursionAvailable(true).build()
            val answer = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR).setRecursionAvailable(true)
            if (question.type == Record.TYPE.A) {
                answer.addAnswer(Record(question.name, Record.TYPE.A, Record.CLASS.IN, 300, A(address), false))
            }
            return answer.build()
        }
    }
}
