/*
 * Fetches DNS server lists from a remote API, stores them through a DAO, measures each server's
 * round-trip time with the system ping command, and keeps the active server in app preferences.
 * Four fetch methods share one path: they check connectivity, send a GET through a short-lived
 * Volley queue, and parse the JSON "data" field into DnsServer objects. They then stamp protocol,
 * port and key, insert the servers and report success, and finally ping the list and insert it
 * again with the measured speeds. Fetch, list and ping results reach callers only through listener
 * lambdas carrying Loading, Success or Error. Coroutines launched on the shared scope run on the
 * main thread, while each ping runs on the Default dispatcher.
 */
package app.dashboard.repository

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import model.DnsType
import constants.ErrorType
import app.core.NetworkHelper
import resource.Resource
import app.prefs2.AppPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the preferences, the database manager and one coroutine scope for its whole life. No
 * method here cancels the scope's job, so every coroutine it starts runs until it finishes on its
 * own.
 */
class DnsRepository(val context: Context) {
    private val settings: AppPreferences = AppPreferences(context)
    /**
     * Source of dnsServerDao(), which every read, insert and delete below goes through.
     */
    private val database: DatabaseManager = DatabaseManager.getDatabase(context)
    /**
     * A SupervisorJob lets one failed child coroutine end without cancelling the scope or the
     * other pings and inserts running under it.
     */
    private val job = SupervisorJob()
    /**
     * Built fresh on each read from the same job and the main dispatcher. The scope below reads it
     * once, so coroutines started with scope.launch run on the main thread.
     */
    val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * Every launch in this class goes through this scope or a child of it, so all of them share
     * the job above.
     */
    private val scope = CoroutineScope(coroutineContext)

    companion object

    /**
     * Fetches the plain DNS server list. It returns once the request is queued. The listener gets
     * Loading, then one Success or Error from the Volley callback. After that, speeds are measured
     * and saved in the background without a further call to the listener.
     */
    suspend fun getDnsServerApi(listener: (Resource<Array<String>>) -> Unit) {
        // Connectivity is checked before anything else, so Loading is only sent when a request is
        // really made.
        if (NetworkHelper.isNetworkConnected(context)) {
            listener.invoke(Resource.Loading)
            // The base URL is read from settings, falling back to the literal default. The command
            // parameter is the only part of the query that differs between the four fetch methods.
            val urlString =
                settings.getApiUrl("https://api.dns-service.example/") + "?" + "api_username=API_USERNAME" + "&api_password=API_PASSWORD" + "&command=get_dns_servers" + "&custom=1"
            // A new request queue is created on each call and stopped once its request finishes.
            val queue: RequestQueue = Volley.newRequestQueue(context)
            // Without this listener, the queue started by newRequestQueue would keep its
            // dispatcher threads running after its single request completes.
            queue.addRequestFinishedListener<String> { queue.stop() }
            val request = StringRequest(
                Request.Method.GET, urlString,
                { response ->
                    // A body that is not JSON (an HTML error page) reads as an object without
                    // "result" and is reported as an error.
                    val serversResponse = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    // Volley delivers this callback on the main thread. A missing "result", a
                    // result other than the success string, or a missing "data" each end in Error.
                    // Only a non-success result that carries a "message" passes the server's own
                    // text to the listener.
                    if (serversResponse.has("result")) {
                        // The expected value is the app's R.string.success text, so the check
                        // depends on that resource matching what the server sends.
                        if (serversResponse.getString("result") ==
                            context.resources.getString(R.string.success)
                        ) {
                            if (serversResponse.has("data")) {
                                val data = serversResponse.getString("data")
                                // NetworkHelper parses the data string. The list it returns is
                                // then changed in place before anything is saved.
                                val serverList = NetworkHelper.parseDnsSettings(data)
                                for (server in serverList) {
                                    // Every server from this command is stamped as plain UDP on
                                    // port 53, whatever the parser produced.
                                    server.protocol = "UDP"
                                    server.port = 53
                                    // The key is hostName then type: a server with hostName h and
                                    // type t gets "h_t". getServerListRtt matches ping results by
                                    // this key and deleteCustomServerToDb deletes by it, so
                                    // changing the format affects both.
                                    if (server.hostName.isNotEmpty()) {
                                        server.key = "${server.hostName}_${server.type}"
                                    } else {
                                        // A server without a hostName takes its name instead, so
                                        // the key is not built from an empty hostName.
                                        server.hostName = server.name
                                        server.key = "${server.hostName}_${server.type}"
                                    }
                                }
                                // The first server becomes the active one when none is chosen yet
                                if (serverList.isNotEmpty() && settings.getActiveServer().type.isEmpty()) {
                                    settings.setActiveServer(serverList[0])
                                }
                                // Runs on the main dispatcher. The insert completes before the
                                // listener hears Success, so a caller that reloads from the
                                // database on Success sees the new rows.
                                scope.launch {
                                    database.dnsServerDao().insertAll(serverList)
                                    listener.invoke(
                                        Resource.Success(
                                            emptyArray<String>(),
                                            context.resources.getString(R.string.success)
                                        )
                                    )
                                    // Pings start only after the first insert and the Success
                                    // report. The same DnsServer objects are reused, so the speeds
                                    // are written into the list that was just saved.
                                    getServerListRtt(serverList) { dnsList ->
                                        if (dnsList is Resource.Success) {
                                            scope.launch {
                                                // A second insert of the same objects, now carrying
                                                // their measured speed values.
                                                database.dnsServerDao().insertAll(dnsList.data)
                                                // Without an active server, pick the fastest one
                                                if (settings.getActiveServer().type.isEmpty()) {
                                                    // Ascending sort puts the lowest round-trip time
                                                    // first. For example, speeds 42.0, 18.5 and 999999.9
                                                    // make the 18.5 server active.
                                                    val sortedList = dnsList.data.sortedBy { server ->
                                                        server.speed
                                                    }
                                                    if (sortedList.isNotEmpty()) {
                                                        settings.setActiveServer(sortedList[0])
                                                    }
                                                }
                                            }
                                        } else if (dnsList == Resource.Loading) {

                                        }
                                    }
                                }
                            } else {
                                // A success result without "data" is treated like any other
                                // failure and gets the generic error text.
                                listener.invoke(
                                    Resource.Error(
                                        ErrorType.NO_RESPONSE,
                                        context.resources.getString(R.string.error_msg)
                                    )
                                )
                            }
                        } else if (serversResponse.has("message")) {
                            // The server's message text is passed through unchanged as the error
                            // message.
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    serversResponse.getString("message")
                                )
                            )
                        } else {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    context.resources.getString(R.string.error_msg)
                                )
                            )
                        }
                    } else {
                        listener.invoke(
                            Resource.Error(
                                ErrorType.NO_RESPONSE,
                                context.resources.getString(R.string.error_msg)
                            )
                        )
                    }
                },
                { error ->
                    listener.invoke(
                        Resource.Error(
                            ErrorType.NO_RESPONSE,
                            context.resources.getString(R.string.error_msg)
                        )
                    )
                }
            )
            // Adding the request starts the network call. The method then returns while the
            // response is still pending.
            queue.add(
                request
            )
        } else {
            // Offline calls report NETWORK_ERROR at once, with no Loading before it, and no queue
            // or request is created.
            listener.invoke(
                Resource.Error(
                    ErrorType.NETWORK_ERROR,
                    context.getString(R.string.network_error_msg)
                )
            )
        }
    }

    /**
     * Reads every stored server and passes a new list to the listener once, as Success with an
     * empty message. Nothing is fetched or pinged here.
     */
    suspend fun getServerList(
        isFromSpeedTest: Boolean = false,
        listener: (Resource<ArrayList<DnsServer>>) -> Unit
    ) {
        val list = ArrayList<DnsServer>()
        val serversList = database.dnsServerDao().getAllServers()
        // With isFromSpeedTest set, servers of type Secure or SecureDoh are left out, so only the
        // other types are offered for a speed test.
        if (isFromSpeedTest) {
            for (server in serversList) {
                // The stored type string is compared against the names of the two DnsType values.
                if (!(server.type == DnsType.Secure.name || server.type == DnsType.SecureDoh.name)) {
                    list.add(server)
                }
            }
        } else {
            list.addAll(serversList)
        }

        listener.invoke(
            Resource.Success(list, "")
        )
    }

    /**
     * Returns the stored servers of one type, adding the matching custom type for two of them. Doh
     * also brings in CustomDoh rows, and Public also brings in Custom rows, with the built-in
     * servers listed before the custom ones. Any other type returns only its own rows.
     */
    suspend fun getServerListByType(
        type: String,
        listener: (Resource<ArrayList<DnsServer>>) -> Unit
    ) {
        val serverList = ArrayList<DnsServer>()
        // Public and Custom are compared through toString(), while Doh and CustomDoh use name.
        if (type != DnsType.Public.toString()) {
            if (type == DnsType.Doh.name) {
                val serversList = database.dnsServerDao().getServersByType(type)
                val customDnsServerList =
                    database.dnsServerDao().getServersByType(DnsType.CustomDoh.name)
                serverList.addAll(serversList)
                serverList.addAll(customDnsServerList)
            } else {
                serverList.addAll(database.dnsServerDao().getServersByType(type))
            }
        } else {
            val publicDnsServerList = database.dnsServerDao().getServersByType(type)
            val customDnsServers =
                database.dnsServerDao().getServersByType(DnsType.Custom.toString())
            serverList.addAll(publicDnsServerList)
            serverList.addAll(customDnsServers)
        }

        listener.invoke(
            Resource.Success(serverList, "")
        )
    }

    /**
     * Pings every server in parallel and reports the whole list once all pings have come back as
     * Success. The listener gets Loading synchronously, then Success on the main thread with the
     * same list object. That list has its speed fields set and, for DoH types, addressV4 filled
     * in. An empty list starts no ping and so never gets past Loading.
     */
    fun getServerListRtt(
        serverList: ArrayList<DnsServer>,
        listener: (Resource<ArrayList<DnsServer>>) -> Unit
    ) {
        listener.invoke(Resource.Loading)
        scope.launch {
            // Counts successful pings. Success is reported only when this reaches serverList.size,
            // so a server whose ping returns Error keeps the list from being reported. The pings
            // finish on several threads at once, so the count is atomic.
            val count = AtomicInteger()
            // One child coroutine per server on the Default dispatcher, so the blocking ping
            // process runs off the main thread and all pings overlap.
            for (dnsServer in serverList) {
                launch(Dispatchers.Default) {
                    pingServer(dnsServer) { ping ->
                        if (ping is Resource.Success) {
                            // incrementAndGet returns the new count, so the callback that sees it
                            // equal to the list size is the last one to finish.
                            val done = count.incrementAndGet()
                            ("getRtt: count $done")
                            // The result is matched back by key, not by position. Every entry
                            // whose key equals the pinged server's key takes its speed, so entries
                            // sharing a key all get the same value.
                            for (x in 0 until serverList.size) {
                                if (serverList[x].key == ping.data.key) {
                                    serverList[x].speed = ping.data.speed
                                    // Only DoH types get an IPv4 address here. It comes from a DNS
                                    // lookup of the hostName with the /dns-query path removed, so
                                    // "dns.example/dns-query" becomes "dns.example".
                                    if (serverList[x].type == DnsType.Doh.name || serverList[x].type == DnsType.SecureDoh.name) {
                                        val address = serverList[x].hostName
                                        val replaceAddress = address.replace("/dns-query", "")
                                        try {
                                            // getByName blocks while it resolves, which is
                                            // acceptable because this callback already runs on a
                                            // Default thread. hostAddress is the textual form of
                                            // the resolved address.
                                            val addressV4 =
                                                InetAddress.getByName(replaceAddress).hostAddress
                                            serverList[x].addressV4 = addressV4
                                        } catch (e: Exception) {
                                            ("getRtt: ${e.message}")
                                            serverList[x].addressV4 = serverList[x].addressV4
                                        }
                                    }
                                }
                            }
                            // Report once every server has answered
                            if (done == serverList.size) {
                                // The final report is moved to the main thread through scope,
                                // since this callback runs on a Default thread.
                                scope.launch {
                                    listener.invoke(
                                        Resource.Success(serverList, "")
                                    )
                                }
                            }

                        } else if (ping is Resource.Error) {
                        } else if (ping == Resource.Loading) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Pings each server in parallel like getServerListRtt, but reports each one on its own as soon
     * as its ping returns, with no count and no final list. The listener is called directly from
     * the Default thread that ran the ping, not from the main thread.
     */
    fun getServerListRttIndividual(
        serverList: ArrayList<DnsServer>,
        listener: (Resource<DnsServer>) -> Unit
    ) {
        listener.invoke(Resource.Loading)
        scope.launch {

            for (dnsServer in serverList) {
                // Same per-server Default-dispatcher coroutine as in getServerListRtt, so one slow
                // ping does not hold back the others.
                launch(Dispatchers.Default) {
                    pingServer(dnsServer) { ping ->

                        if (ping is Resource.Success) {
                            val dns = ping.data
                            if (dns.type == DnsType.Doh.name || dns.type == DnsType.SecureDoh.name) {
                                // The lookup is skipped when an address is already stored, so a
                                // server that was resolved once keeps that address.
                                if (dns.addressV4.isEmpty()) {
                                    val address = dns.hostName
                                    val replaceAddress =
                                        address.replace("/dns-query", "")
                                    "getRtt address: a=${
                                        Gson().toJson(
                                            replaceAddress
                                        )
                                    }"
                                    try {
                                        val addressV4 =
                                            InetAddress.getByName(replaceAddress).hostAddress
                                        dns.addressV4 = addressV4
                                    } catch (e: Exception) {
                                        ("getRtt: ${e.message}")
                                        dns.addressV4 = dns.addressV4
                                    }
                                }
                            }
                            // The insert is launched on the main dispatcher and not awaited. The
                            // listener call below can therefore run before the row is written.
                            scope.launch {
                                database.dnsServerDao().insert(dns)
                            }
                            listener.invoke(
                                Resource.Success(dns, "")
                            )
                        } else if (ping is Resource.Error) {
                        } else if (ping == Resource.Loading) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Measures one server by wrapping it in a one-item list, reusing getServerListRtt, and
     * unwrapping the first entry of the reported list. Loading from that call is ignored, so this
     * listener hears nothing until the ping finishes.
     */
    fun getSingleRtt(
        dnsServer: DnsServer,
        listener: (Resource<DnsServer>) -> Unit
    ) {
        val dnsList = ArrayList<DnsServer>()
        dnsList.add(dnsServer)
        // The Success from getServerListRtt arrives on the main thread, so this listener runs
        // there too.
        getServerListRtt(dnsList) { ping ->
            if (ping is Resource.Success) {
                val dns = ping.data
                if (dns.isNotEmpty()) {
                    // This entry is the same object that was passed in, now with its speed set.
                    listener.invoke(Resource.Success(dns[0], ""))
                } else {
                    listener.invoke(Resource.Success(dnsServer, ""))
                }
            } else if (ping is Resource.Error) {
                listener.invoke(
                    Resource.Error(
                        ErrorType.NO_RESPONSE,
                        context.resources.getString(R.string.error_msg)
                    )
                )
            } else if (ping == Resource.Loading) {

            }
        }
    }

    /**
     * Runs the system ping once against an address chosen by type and reads its last output line.
     * From that line it sets dnsServer.speed to the average round-trip time in milliseconds. It
     * blocks until ping exits, so callers run it on a Default thread. The listener gets Loading
     * first and then Success with the same object on every path, including when exec throws, in
     * which case speed keeps its old value.
     */
    fun pingServer(dnsServer: DnsServer, listener: (Resource<DnsServer>) -> Unit) {
        listener.invoke(Resource.Loading)
        val ip: String
        if (dnsServer.type == DnsType.Public.toString()) {
            ip = dnsServer.addressV4.split(",")[0].trim()
        } else if (dnsServer.type == DnsType.DnsFlex.toString()) {
            ip = dnsServer.addressV4.split(",")[0].trim()
        } else if (dnsServer.type == DnsType.Doh.toString()) {
            // DoH types are pinged by host name, with the /dns-query path removed.
            ip = dnsServer.hostName.replace("/dns-query", "").trim()
        } else if (dnsServer.type == DnsType.SecureDoh.toString()) {
            ip = dnsServer.hostName.replace("/dns-query", "").trim()
        } else if (dnsServer.addressV4.contains(",")) {
            ip = dnsServer.addressV4.split(",")[0].trim()
        } else {
            ip = dnsServer.addressV4
        }
        try {
            val runtime = Runtime.getRuntime()
            // The program and its arguments are passed as an array, so the address is handed over
            // as one argument and no shell parses it.
            val process = runtime.exec(
                arrayOf(
                    "ping",
                    "-c 1",
                    ip
                )
            )
            val stdInput =
                BufferedReader(InputStreamReader(process.inputStream))
            var line: String? = ""
            // The last output line carries the rtt summary
            var lastLine: String? = "  "
            // Every line is read and only the last one is kept. Reading to the end also drains the
            // process output. The process is ended and its streams closed even if reading fails.
            try {
                // readLine returns null at the end of the output, which ends the loop. also()
                // stores each line before the null check.
                while (stdInput.readLine().also {
                        line = it
                    } != null) {
                    lastLine = line
                }
            } finally {
                stdInput.close()
                process.destroy()
            }
            // A typical summary reads "rtt min/avg/max/mdev = 10.1/12.3/14.5/1.2 ms". Splitting on
            // "=" gives two parts. The right part split on "/" gives " 10.1", "12.3", "14.5" and
            // "1.2 ms", so index 1 is the average, 12.3.
            if (lastLine?.contains("=") == true) {
                val split = lastLine?.split("=")
                if (split?.size == 2) {
                    val rttValues = split[1].split("/")
                    if (rttValues.size == 4) {
                        try {
                            // A value that does not parse leaves speed unchanged. So does a line
                            // with more than one "=", or one without exactly four slash-separated
                            // fields.
                            dnsServer.speed = rttValues[1].toDouble()
                        } catch (e: Exception) {
                        }
                    }
                }
            } else {
                // Output with no rtt summary (empty, or a packet-loss line only) gets a very large
                // speed, so unreachable servers sort last in sortedBy(speed).
                dnsServer.speed = 999999.9
            }
        } catch (e: Exception) {
        }

        // Reached on every path, so each caller gets exactly one Success per ping.
        listener.invoke(Resource.Success(dnsServer, ""))
    }

    /**
     * Sets the active server in preferences without notifying anyone. saveDnsServerAndNotify does
     * the same and then reports Success.
     */
    fun saveDnsServer(dnsServer: DnsServer) {
        settings.setActiveServer(dnsServer)
    }

    /**
     * The listener is called synchronously after the preference write, with an empty array and the
     * success text.
     */
    fun saveDnsServerAndNotify(
        dnsServer: DnsServer,
        listener: (Resource<Array<String>>) -> Unit
    ) {
        settings.setActiveServer(dnsServer)
        listener.invoke(
            Resource.Success(
                emptyArray<String>(),
                context.resources.getString(R.string.success)
            )
        )
    }

    fun saveDeviceToken(deviceToken: String) {
        settings.setDeviceToken(deviceToken)
    }

    fun saveDeviceTokenSent(isDeviceTokenSent: Boolean) {
        settings.setDeviceTokenSent(isDeviceTokenSent)
    }

    /**
     * Inserts one server and then reports Success, whose data is the literal "message" and whose
     * message is the success text.
     */
    suspend fun addCustomServerToDb(dns: DnsServer, listener: (Resource<String>) -> Unit) {
        database.dnsServerDao().insert(dns)
        listener.invoke(
            Resource.Success("message", context.resources.getString(R.string.success))
        )
    }

    /**
     * Deletes by key, the same string that is built when servers are fetched. Success is reported
     * after the delete returns, whether or not any row matched.
     */
    suspend fun deleteCustomServerToDb(key: String, listener: (Resource<String>) -> Unit) {
        database.dnsServerDao().deleteByKey(key)
        listener.invoke(
            Resource.Success("message", context.resources.getString(R.string.success))
        )
    }

    /**
     * Reads the active server synchronously and reports it as Success, so the listener runs before
     * this method returns. No Loading or Error is ever sent.
     */
    fun getActiveServer(listener: (Resource<DnsServer>) -> Unit) {
        val dnsServer = settings.getActiveServer()
        listener.invoke(
            Resource.Success(dnsServer, "")
        )
    }

    fun isDeviceTokenSent() = settings.isDeviceTokenSent()


    fun getDeviceToken(): String {
        return settings.getDeviceToken()
    }

    /**
     * Same flow as the plain fetch, with the get_doh_dns_servers command. Here servers are stamped
     * DOH on port 443 and keyed with the type first. After the speed insert, nothing changes the
     * active server, unlike in the plain fetch.
     */
    suspend fun getDnsDohServerApi(listener: (Resource<Array<String>>) -> Unit) {
        if (NetworkHelper.isNetworkConnected(context)) {
            listener.invoke(Resource.Loading)
            val urlString =
                settings.getApiUrl("https://api.dns-service.example/") + "?" + "api_username=API_USERNAME" + "&api_password=API_PASSWORD" + "&command=get_doh_dns_servers" + "&custom=1"
            val queue: RequestQueue = Volley.newRequestQueue(context)
            queue.addRequestFinishedListener<String> { queue.stop() }
            val request = StringRequest(
                Request.Method.GET, urlString,
                { response ->

                    val serversResponse = try { JSONObject(response.toString()) } catch (e: JSONException) { JSONObject() }
                    if (serversResponse.has("result")) {
                        if (serversResponse.getString("result") == context.resources.getString(R.string.success)) {
                            if (serversResponse.has("data")) {
                                val dohServersData = serversResponse.getString("data")
                                // DnsType.Doh is passed to the parser here, while the secure DoH
                                // fetch passes DnsType.SecureDoh through the same parser.
                                val serverList = NetworkHelper.parseDohServers(
                                    dohServersData,
                                    DnsType.Doh.toString()
                                )
                                for (server in serverList) {
                                    server.protocol = "DOH"
                                    server.port = 443
                                    if (server.hostName.isNotEmpty()) {
                                        // Here the key puts type before hostName: type t and
                                        // hostName h give "t_h", the reverse of the plain fetch's
                                        // order.
                                        server.key = "${server.type}_${server.hostName}"
                                    } else {
                                        server.hostName = server.name
                                        server.key = "${server.type}_${server.hostName}"
                                    }
                                }
                                // Same order as the plain fetch: insert first, then Success, then
                                // the speed pass.
                                scope.launch {
                                    database.dnsServerDao().insertAll(serverList)
                                    listener.invoke(
                                        Resource.Success(
                                            emptyArray<String>(),
                                            context.resources.getString(R.string.success)
                                        )
                                    )
                                    getServerListRtt(serverList) { dnsList ->
                                        if (dnsList is Resource.Success) {
                                            scope.launch {
                                                // The measured speeds are saved, but no active
                                                // server is picked from this list.
                                                database.dnsServerDao().insertAll(dnsList.data)
                                            }
                                        } else if (dnsList == Resource.Loading) {

                                        }
                                    }
                                }
                            } else {
                                listener.invoke(
                                    Resource.Error(
                                        ErrorType.NO_RESPONSE,
                                        context.resources.getString(R.string.error_msg)
                                    )
                                )
                            }
                        } else if (serversResponse.has("message")) {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    serversResponse.getString("message")
                                )
                            )
                        } else {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    context.resources.getString(R.string.error_msg)
                                )
                            )
                        }
                    } else {
                        listener.invoke(
                            Resource.Error(
                                ErrorType.NO_RESPONSE,
                                context.resources.getString(R.string.error_msg)
                            )
                        )
                    }

                },
                {
                    listener.invoke(
                        Resource.Error(
                            ErrorType.NO_RESPONSE,
                            context.resources.getString(R.string.error_msg)
                        )
                    )
                }
            )
            queue.add(
                request
            )
        } else {
            listener.invoke(
                Resource.Error(
                    ErrorType.NETWORK_ERROR,
                    context.getString(R.string.network_error_msg)
                )
            )
        }
    }


    /**
     * Same flow as the DoH fetch for Secure servers. The type comes from parseRenriTixServers,
     * not from this method.
     */
    suspend fun getRenriTixServerApi(listener: (Resource<Array<String>>) -> Unit) {
        if (NetworkHelper.isNetworkConnected(context)) {
            listener.invoke(Resource.Loading)
            val urlString =
                settings.getApiUrl("https://api.dns-service.example/") + "?" + "api_username=API_USERNAME" + "&api_password=API_PASSWORD" + "&command=get_secure_dns_servers" + "&custom=1"
            val queue: RequestQueue = Volley.newRequestQueue(context)
            queue.addRequestFinishedListener<String> { queue.stop() }
            val request = StringRequest(
                Request.Method.GET, urlString,
                { response ->

                    val serversResponse = try { JSONObject(response.toString()) } catch (e: JSONException) { JSONObject() }
                    if (serversResponse.has("result")) {
                        if (serversResponse.getString("result") == context.resources.getString(R.string.success)) {
                            if (serversResponse.has("data")) {
                                val renriTixServersData = serversResponse.getString("data")
                                val serverList = NetworkHelper.parseRenriTixServers(
                                    renriTixServersData
                                )
                                // Stamped DOH on port 443 and keyed with the type first, like the
                                // DoH list.
                                for (server in serverList) {
                                    server.protocol = "DOH"
                                    server.port = 443
                                    if (server.hostName.isNotEmpty()) {
                                        server.key = "${server.type}_${server.hostName}"
                                    } else {
                                        server.hostName = server.name
                                        server.key = "${server.type}_${server.hostName}"
                                    }
                                }
                                // The insert again comes before Success, and the speed pass comes
                                // after.
                                scope.launch {
                                    database.dnsServerDao().insertAll(serverList)
                                    listener.invoke(
                                        Resource.Success(
                                            emptyArray<String>(),
                                            context.resources.getString(R.string.success)
                                        )
                                    )
                                    getServerListRtt(serverList) { dnsList ->
                                        if (dnsList is Resource.Success) {
                                            scope.launch {
                                                // Only the speeds are saved. The active server is
                                                // left as it is.
                                                database.dnsServerDao().insertAll(dnsList.data)
                                            }
                                        } else if (dnsList == Resource.Loading) {

                                        }
                                    }
                                }
                            } else {
                                listener.invoke(
                                    Resource.Error(
                                        ErrorType.NO_RESPONSE,
                                        context.resources.getString(R.string.error_msg)
                                    )
                                )
                            }
                        } else if (serversResponse.has("message")) {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    serversResponse.getString("message")
                                )
                            )
                        } else {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    context.resources.getString(R.string.error_msg)
                                )
                            )
                        }
                    } else {
                        listener.invoke(
                            Resource.Error(
                                ErrorType.NO_RESPONSE,
                                context.resources.getString(R.string.error_msg)
                            )
                        )
                    }

                },
                {
                    listener.invoke(
                        Resource.Error(
                            ErrorType.NO_RESPONSE,
                            context.resources.getString(R.string.error_msg)
                        )
                    )
                }
            )

            queue.add(
                request
            )
        } else {
            listener.invoke(
                Resource.Error(
                    ErrorType.NETWORK_ERROR,
                    context.getString(R.string.network_error_msg)
                )
            )
        }
    }

    /**
     * Fetches the secure DoH list with the get_secure_doh_dns_servers command. It uses the same
     * parser as the DoH fetch, passing DnsType.SecureDoh.name as the type. getServerList leaves
     * servers of this type out when it is called for a speed test.
     */
    suspend fun getSecureDohDnsServerApi(listener: (Resource<Array<String>>) -> Unit) {
        if (NetworkHelper.isNetworkConnected(context)) {
            listener.invoke(Resource.Loading)
            val urlString =
                settings.getApiUrl("https://api.dns-service.example/") + "?" + "api_username=API_USERNAME" + "&api_password=API_PASSWORD" + "&command=get_secure_doh_dns_servers" + "&custom=1"
            val queue: RequestQueue = Volley.newRequestQueue(context)
            queue.addRequestFinishedListener<String> { queue.stop() }
            val request = StringRequest(
                Request.Method.GET, urlString,
                { response ->

                    val serversResponse = try { JSONObject(response.toString()) } catch (e: JSONException) { JSONObject() }
                    if (serversResponse.has("result")) {
                        if (serversResponse.getString("result") == context.resources.getString(R.string.success)) {
                            if (serversResponse.has("data")) {
                                val secureDohServersData = serversResponse.getString("data")
                                val serverList = NetworkHelper.parseDohServers(
                                    secureDohServersData,
                                    DnsType.SecureDoh.name
                                )
                                for (server in serverList) {
                                    server.protocol = "DOH"
                                    server.port = 443
                                    if (server.hostName.isNotEmpty()) {
                                        // Type-first key, as in the other DoH fetches, so the same
                                        // host fetched as Doh and as SecureDoh gets two distinct
                                        // keys.
                                        server.key = "${server.type}_${server.hostName}"
                                    } else {
                                        server.hostName = server.name
                                        server.key = "${server.type}_${server.hostName}"
                                    }
                                }
                                // The list is inserted and Success is reported before any ping
                                // starts, so stored rows keep their previous speed until the
                                // second insert.
                                scope.launch {
                                    database.dnsServerDao().insertAll(serverList)
                                    listener.invoke(
                                        Resource.Success(
                                            emptyArray<String>(),
                                            context.resources.getString(R.string.success)
                                        )
                                    )
                                    // Speeds are measured in the background and saved with a
                                    // second insert. The listener is not called again.
                                    getServerListRtt(serverList) { dnsList ->
                                        if (dnsList is Resource.Success) {
                                            scope.launch {
                                                database.dnsServerDao().insertAll(dnsList.data)
                                            }
                                        } else if (dnsList == Resource.Loading) {

                                        }
                                    }
                                }
                            } else {
                                listener.invoke(
                                    Resource.Error(
                                        ErrorType.NO_RESPONSE,
                                        context.resources.getString(R.string.error_msg)
                                    )
                                )
                            }
                        } else if (serversResponse.has("message")) {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    serversResponse.getString("message")
                                )
                            )
                        } else {
                            listener.invoke(
                                Resource.Error(
                                    ErrorType.NO_RESPONSE,
                                    context.resources.getString(R.string.error_msg)
                                )
                            )
                        }
                    } else {
                        listener.invoke(
                            Resource.Error(
                                ErrorType.NO_RESPONSE,
                                context.resources.getString(R.string.error_msg)
                            )
                        )
                    }

                },
                {
                    listener.invoke(
                        Resource.Error(
                            ErrorType.NO_RESPONSE,
                            context.resources.getString(R.string.error_msg)
                        )
                    )
                }
            )

            queue.add(
                request
            )
        } else {
            listener.invoke(
                Resource.Error(
                    ErrorType.NETWORK_ERROR,
                    context.getString(R.string.network_error_msg)
                )
            )
        }
    }


}
