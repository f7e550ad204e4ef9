// Stand-in for the unserved DNS-over-HTTPS client library (package https): opens the HTTP(S)
// connections that DoH queries go over. They are HttpURLConnections carried by OkHttp, so that
// host names resolve through i3.AddressCreator (the DoH server's own resolver for its host, the
// overwritable AddressCreator.resolver for any other). Written for this project from its callers.
package https

import i3.AddressCreator
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * [onSocket] sees every socket before it connects (a VPN service protects it there).
 */
class UrlConnector(
    private val addresses: List<HttpsUpstreamAddress> = emptyList(),
    onSocket: ((Socket) -> Unit)? = null
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = resolve(hostname)
        })
        .apply { if (onSocket != null) socketFactory(NotifyingSocketFactory(onSocket)) }
        .build()

    fun open(url: URL): URLConnection = OkHttpUrlConnection(client, url)

    private fun resolve(hostname: String): List<InetAddress> {
        try {
            val address = addresses.firstOrNull { it.host == hostname }
            return address?.resolver?.resolveOrGetResult(retryIfError = true)?.toList()
                ?: AddressCreator.resolver(hostname).toList()
        } catch (e: Exception) {
            throw UnknownHostException("$hostname: $e").apply { initCause(e) }
        }
    }

    private class NotifyingSocketFactory(private val onSocket: (Socket) -> Unit) : SocketFactory() {
        private val base = getDefault()

        override fun createSocket(): Socket = base.createSocket().also(onSocket)

        override fun createSocket(host: String, port: Int): Socket =
            createSocket().apply { connect(java.net.InetSocketAddress(host, port)) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            createSocket().apply {
                bind(java.net.InetSocketAddress(localHost, localPort))
                connect(java.net.InetSocketAddress(host, port))
            }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket().apply { connect(java.net.InetSocketAddress(host, port)) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            createSocket().apply {
                bind(java.net.InetSocketAddress(localAddress, localPort))
                connect(java.net.InetSocketAddress(address, port))
            }
    }

    /**
     * The request is sent on the first call that needs the answer; an answer of 400 or above has
     * no input stream, only an error stream, as with the platform's connection.
     */
    private class OkHttpUrlConnection(private val client: OkHttpClient, url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()
        private var response: Response? = null

        override fun connect() {
            execute()
        }

        override fun disconnect() {
            response?.close()
        }

        override fun usingProxy(): Boolean = false

        override fun getOutputStream(): OutputStream = body

        override fun getResponseCode(): Int = execute().code

        override fun getInputStream(): InputStream {
            val answer = execute()
            if (answer.code >= 400) throw FileNotFoundException("$url: HTTP ${answer.code}")
            return answer.body!!.byteStream()
        }

        override fun getErrorStream(): InputStream? =
            response?.takeIf { it.code >= 400 }?.body?.byteStream()

        private fun execute(): Response {
            response?.let { return it }
            val headers = Headers.Builder()
            requestProperties.forEach { (name, values) -> values.forEach { headers.add(name, it) } }
            val requestBody = if (doOutput) body.toByteArray().toRequestBody(headers["Content-Type"]?.toMediaTypeOrNull()) else null
            val request = Request.Builder()
                .url(url)
                .headers(headers.build())
                .method(if (doOutput) requestMethod else "GET", requestBody)
                .build()
            val answer = client.newBuilder()
                .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()
            response = answer
            connected = true
            return answer
        }
    }
}
