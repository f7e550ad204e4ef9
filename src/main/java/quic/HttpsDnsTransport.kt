/*
 * Sends DNS queries to a DNS-over-HTTPS endpoint by HTTP POST on a worker pool. forward queues a
 * task that registers a ResponseCallback with the attached proxy's buffer, posts the wire-format
 * message, and fills a shared ResponseHolder with the body or a failure, marking it finished last.
 * The companion holds a process-wide server map that is filled asynchronously when the class
 * initializes, and awaitServers waits for that fill to finish.
 */
package quic

import org.minidns.dnsmessage.DnsMessage
import dnstunnelproxy.AddressRegistry
import app.upstream.ServerEntry
import dnstunnelproxy.Envelope
import app.tunnel.PacketProxy
import dnstunnelproxy.UpstreamBase
import app.tunnel.StreamUtils
import https.UrlConnector
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import app.tunnel.ProxyToken

abstract class HttpsDnsTransport(
    val serverConfigurations: List<QuicUpstreamAddress>,
    private val connectTimeoutMs: Int,
    private val engine: UrlConnector
) : UpstreamBase() {

    companion object {
        val servers: HashMap<Int, ServerEntry<QuicUpstreamAddress>> = HashMap()
        private var knownServersPopulated: AtomicBoolean = AtomicBoolean(false)

        init {
            loadKnownQuicServers(::addServer, knownServersPopulated)
        }

        /**
         * Polls the ready flag every millisecond. A timeout of -1 waits with no limit; otherwise,
         * after timeout ms the block runs on whatever entries exist so far, possibly none.
         */
        fun <T> awaitServers(timeout: Int = -1, block: (Map<Int, ServerEntry<QuicUpstreamAddress>>) -> T) : T {
            val start = System.currentTimeMillis()
            while (true) {
                if (knownServersPopulated.get()) break
                if (timeout != -1 && System.currentTimeMillis() - start >= timeout) break
                Thread.sleep(1)
            }

            return block(servers)
        }

        private fun addServer(id: Int, server: ServerEntry<QuicUpstreamAddress>) {
            // IDs are unique keys, so a second registration under the same ID throws
            // IllegalStateException.
            if (servers.containsKey(id)) error("ID already in use: $id")
            servers[id] = server
        }
    }

    /**
     * This is always the first configuration, so an empty list makes construction throw.
     */
    private var currentServer: QuicUpstreamAddress = serverConfigurations[0]

    /**
     * Because the queue is unbounded, the pool stays at its three core threads and extra requests
     * wait in the queue.
     */
    private val executor = ThreadPoolExecutor(3, 15, 5, TimeUnit.SECONDS, LinkedBlockingQueue())
    private var packetProxy: PacketProxy? = null

    /**
     * shutdownNow interrupts running requests and drops queued ones. Clearing the proxy stops any
     * later task from registering a callback.
     */
    override fun close() {
        packetProxy = null
        executor.shutdownNow()
    }

    override fun forward(deviceWriteToken: ProxyToken, dnsMessage: DnsMessage, originalEnvelope: Envelope, realDestination: AddressRegistry) {
        // Returns at once. The envelope and destination are not used; only the message is sent.
        executor.execute {
            performDohRequest(deviceWriteToken, dnsMessage)
        }
    }

    override fun attachProxy(packetProxy: PacketProxy) {
        this.packetProxy = packetProxy
    }

    private fun performDohRequest(deviceWriteToken: ProxyToken, dnsMessage: DnsMessage) {
        val url = URL(currentServer.buildUrl(false))
        val dataHolder = ResponseHolder()
        var connection: HttpURLConnection? = null
        // Set before the request is written; only then is the input stream closed afterwards
        var requestStarted = false

        try {
            connection = engine.open(url) as HttpURLConnection

            // Registered before the request so the buffer can poll the holder while the request
            // runs. It is skipped if no proxy is attached, or if opening or casting the connection
            // already threw.
            packetProxy?.buffer?.recordForwarded(ResponseCallback(deviceWriteToken, dataHolder, dnsMessage.id))

            connection.connectTimeout = connectTimeoutMs
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/dns-message")
            connection.setRequestProperty("Accept", "application/dns-message")
            connection.doOutput = true
            // The read timeout is 1.5 times the connect timeout; for example, 2000 ms gives 3000
            // ms.
            connection.readTimeout = (connectTimeoutMs.toDouble()*1.5).toInt()

            requestStarted = true
            connection.outputStream.apply {
                write(dnsMessage.toArray())
                flush()
            }

            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // An empty body is stored as null, so hasData stays false and the failure reason
                // set below explains why.
                dataHolder.data = connection.inputStream.readBytes().takeIf { it.isNotEmpty() }

                if (dataHolder.data == null) {
                    dataHolder.failureReason = IllegalStateException("Server returned empty body")
                }
            }
            else {
                connection.inputStream.readBytes()

                dataHolder.failureReason = IllegalStateException("Server returned status code $responseCode")
            }
        }
        catch (e: IOException) {
            // Drains the error body on a best-effort basis. Any failure here is swallowed so that
            // the original IOException is what the callback reports.
            try {
                connection?.errorStream?.let {
                    it.readBytes()
                    it.close()
                }
            }
            catch (_: Throwable) {
            }

            dataHolder.exception = e
        }
        catch (e: Exception) {
            // Other exceptions are only logged, so the holder finishes with no exception and
            // possibly no data.
            packetProxy?.buffer?.proxyRef?.errorLogger?.logError(e, false)
        }
        finally {
            if (requestStarted) {
                try {
                    connection?.inputStream?.let { StreamUtils.close(it) }
                }
                catch (_: Throwable) {
                }
            }
        }

        // Written last so that a reader that sees this volatile flag as true also sees the data
        // and failure fields set above, including after a logged non-IO exception.
        dataHolder.hasFinished = true
    }
}
