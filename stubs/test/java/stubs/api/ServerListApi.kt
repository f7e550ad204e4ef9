// Stand-in for the server-list web API that DnsRepository and DashboardRepository call: answers
// the `command` query parameter with the lists read from a data file (stubs/api/servers.txt) and
// records the device tokens sent by save_device_token. Runs on 127.0.0.1; the app reaches it
// through the "apiUrl" setting of AppPreferences (file SECURE_DNS) set to `url`.
package stubs.api

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves `lists` (command -> the space-separated name=value text that NetworkHelper parses) on
 * 127.0.0.1:`port` (0 picks a free port).
 */
class ServerListApi(private val lists: Map<String, String>, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Commands received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    /** Device tokens received by save_device_token, in order. */
    val tokens: MutableList<String> = CopyOnWriteArrayList()

    /** Base URL to store under the "apiUrl" setting. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
    }

    fun start(): ServerListApi {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery ?: "")
        val command = query["command"] ?: ""
        commands.add(command)
        val body = when {
            command == "save_device_token" -> {
                tokens.add(query["device_token"] ?: "")
                mapOf("result" to "success", "message" to "Device token saved")
            }
            lists.containsKey(command) -> mapOf("result" to "success", "data" to lists[command])
            else -> mapOf("result" to "error", "message" to "Unknown command")
        }
        val bytes = GsonBuilder().disableHtmlEscaping().create().toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(rawQuery: String): Map<String, String> {
        return rawQuery.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to
                    URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }

    companion object {
        private const val DATA_FILE = "/stubs/api/servers.txt"

        /**
         * Reads "command data" lines; lines of the same command are joined with a space, and
         * blank lines and lines starting with '#' are skipped.
         */
        fun readLists(text: String): Map<String, String> {
            val lists = LinkedHashMap<String, String>()
            text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { line ->
                    val command = line.substringBefore(" ")
                    val data = line.substringAfter(" ", "").trim()
                    lists[command] = lists[command]?.let { "$it $data" } ?: data
                }
            return lists
        }

        /** Lists from the data file on the test classpath. */
        fun defaultLists(): Map<String, String> =
            readLists(ServerListApi::class.java.getResource(DATA_FILE)!!.readText())

        /**
         * Serves until killed: `ServerListApi <port> [data file]`; without a file the one on the
         * classpath is used.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 0
            val lists = args.getOrNull(1)?.let { readLists(File(it).readText()) } ?: defaultLists()
            val api = ServerListApi(lists, port).start()
            println(api.url)
        }
    }
}
