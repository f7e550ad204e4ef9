// Stand-in for a DNS-over-HTTPS server that tests and the start example point the app at. It
// serves HTTPS on port 443 of a 127.0.0.x address (port 443 needs root, as tests run) and answers
// DoH queries sent as a POST body (application/dns-message), as a GET `dns` parameter (base64url)
// and as GET `name`/`type` parameters (JSON, application/dns-json): A records for the names of its
// zone, NXDOMAIN for any other name. The app's probe asks for example.com, so a zone that should
// count as working lists it.
//
// Key material: on first use a small EC key and a self-signed certificate are made with the JDK's
// `keytool` in a temporary PKCS12 key store. The certificate names localhost, doh.resolver.example
// and 127.0.0.1 to 127.0.0.32; it is written alone into a second PKCS12 file, which becomes the
// test JVM's trust store (javax.net.ssl.trustStore). The app's https:// URLs therefore stay as
// they are; host names reach 127.0.0.1 when the test sets i3.AddressCreator.resolver.
package stubs.doh

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.dnsname.DnsName
import stubs.dns.PlainDnsServer
import org.minidns.record.Record
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class DohServer(
    address: String = "127.0.0.1",
    /** Host name to IPv4 address. */
    zone: Map<String, String>,
    port: Int = 443
) : Closeable {
    private val zone = zone.entries.associate { (name, ip) -> DnsName.from(name).ace.lowercase() to ip }

    /** One line per request: method, path and query, e.g. "GET /dns-query?dns=...". */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The DNS questions received, in order. */
    val questions: MutableList<Question> = Collections.synchronizedList(mutableListOf())

    private val executor = Executors.newCachedThreadPool { Thread(it, "doh server $address").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(address), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = this@DohServer.executor
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add("${exchange.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}")
        val parameters = uri.rawQuery?.split("&")?.associate {
            val (name, value) = (it.split("=", limit = 2) + "")
            name to URLDecoder.decode(value, "UTF-8")
        } ?: emptyMap()
        when {
            // Any path is served, and a POST body is parsed whatever its Content-Type, unlike a
            // DoH server, which expects application/dns-message.
            exchange.requestMethod == "POST" -> {
                // A body that does not parse as DNS, or an unknown type name at 354, throws out of
                // handle, so the exchange closes with no status sent, where a DoH server answers
                // 400.
                val query = DnsMessage(exchange.requestBody.readBytes())
                reply(exchange, "application/dns-message", answer(query).toArray())
            }
            parameters.containsKey("dns") -> {
                val query = DnsMessage(Base64.getUrlDecoder().decode(parameters.getValue("dns")))
                reply(exchange, "application/dns-message", answer(query).toArray())
            }
            parameters.containsKey("name") -> {
                val type = parameters["type"] ?: "A"
                val question = Question(parameters.getValue("name"), type.toIntOrNull()?.let { Record.TYPE.getType(it) } ?: Record.TYPE.valueOf(type.uppercase()))
                val answer = answer(question.asQueryMessage())
                reply(exchange, "application/dns-json", toJson(answer).toByteArray())
            }
            else -> exchange.sendResponseHeaders(400, -1)
        }
    }

    private fun answer(query: DnsMessage): DnsMessage {
        query.question?.let { questions.add(it) }
        return PlainDnsServer.answer(query, zone)
    }

    private fun toJson(message: DnsMessage): String {
        val question = message.question
        val answers = message.answerSection.joinToString(",") {
            """{"name":"${it.name}.","type":${it.type.value},"TTL":${it.ttl},"data":"${it.payload}"}"""
        }
        // TC, RD, RA, AD and CD are fixed here, whatever the query carried, unlike a JSON
        // resolver, whose flags follow the query and the answer.
        return """{"Status":${message.responseCode.value},"TC":false,"RD":true,"RA":true,"AD":false,"CD":false,""" +
            """"Question":[{"name":"${question.name}.","type":${question.type.value}}],"Answer":[$answers]}"""
    }

    private fun reply(exchange: HttpExchange, contentType: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        private const val PASSWORD = "stand-in"

        /** Made once per JVM; also installs the certificate as the JVM's trust store. */
        private val tls: SSLContext by lazy {
            val directory = File(System.getProperty("java.io.tmpdir"), "doh-stand-in-${ProcessHandle.current().pid()}").apply { mkdirs() }
            val keyFile = File(directory, "server.p12").apply { delete() }
            val names = listOf("dns:localhost", "dns:doh.resolver.example") + (1..32).map { "ip:127.0.0.$it" }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "doh", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=doh stand-in", "-validity", "3650", "-ext", "SAN=" + names.joinToString(","),
                "-storetype", "PKCS12", "-keystore", keyFile.path, "-storepass", PASSWORD, "-keypass", PASSWORD
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool failed: ${String(output)}" }

            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(keyFile).use { keyStore.load(it, PASSWORD.toCharArray()) }

            val trustFile = File(directory, "trust.p12")
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("doh", keyStore.getCertificate("doh"))
            }
            FileOutputStream(trustFile).use { trustStore.store(it, PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", trustFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
            SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }
    }
}
