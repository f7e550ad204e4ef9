/*
 * Exposes the app's stored settings as properties, sends the device token to a remote API, and
 * picks the DNS server that fits the current protection flags. Every property and setter reads or
 * writes AppPreferences on each access, so there is no cached copy here to keep in step.
 * saveDeviceToken reports through a listener: Loading first, then Success or Error from the Volley
 * callbacks, and a success sets isDeviceTokenSent. getActiveServer turns the parental, malware and
 * encrypt flags into a server type, loads all servers from the database in an IO coroutine, and
 * stores and returns the chosen server through the same listener style.
 */
package app.dashboard.repository

import android.content.Context
import android.provider.Settings
import android.util.Log
import model.DnsType
import constants.ErrorType
import app.core.NetworkHelper
import app.prefs2.AppPreferences
import resource.Resource
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The Context is used for preferences, the database, the network check, string resources, the
 * Volley queue and the Android ID.
 */
class DashboardRepository(val context: Context) {
    private var prefs = AppPreferences(context)
    private var database = DatabaseManager.getDatabase(context)

    /**
     * A SupervisorJob keeps one failed launch in getActiveServer from cancelling the scope, so
     * later calls can still launch new work.
     */
    private val job = SupervisorJob()
    private val coroutineContext: CoroutineContext get() = job + Dispatchers.IO
    private val scope = CoroutineScope(coroutineContext)
    private val tag = "dashboardRepo"

    /**
     * Each flag property below has no backing field: get and set go straight to AppPreferences, so
     * a read returns whatever was last stored there.
     */
    var isDnsConnected: Boolean
        get() = prefs.isDnsConnected()
        set(value) {
            prefs.setDnsConnected(value)
        }

    var isMalwareProtect: Boolean
        get() = prefs.isMalwareProtect()
        set(value) {
            prefs.setMalwareProtect(value)
        }

    var isParentalControl: Boolean
        get() = prefs.isParentalControl()
        set(value) {
            prefs.setParentalControl(value)
        }

    var isEncrypt: Boolean
        get() = prefs.isEncrypt()
        set(value) {
            prefs.setEncrypt(value)
        }

    /**
     * Returned as stored; this class neither parses the timestamp nor checks its format, and it is
     * written through setServerApiCallTime rather than a property setter.
     */
    val lastServerApiCallTime: String
        get() {
            return prefs.getServerApiCallTime()
        }



    fun setServerApiCallTime(serverApiCallTime: String) {
        prefs.setServerApiCallTime(serverApiCallTime)
    }

    var isDeviceTokenSent: Boolean
        get() = prefs.isDeviceTokenSent()
        set(isDeviceTokenSent) {
            prefs.setDeviceTokenSent(isDeviceTokenSent)
        }

    fun isAlarmSet(): Boolean {
        return prefs.isAlaramSet()
    }

    fun setAlarmSet(isAlaramSet: Boolean) {
        prefs.setAlaramSet(isAlaramSet)
    }

    var isFirstTimeSetData: Boolean
        get() = prefs.isFirstTimeSetData()
        set(value) {
            prefs.setFirstTimeSetData(value)
        }

    var isGetStarted: Boolean
        get() = prefs.isGetStarted()
        set(value) {
            prefs.setGetStarted(value)
        }

    var isNodeStarted: Boolean
        get() = prefs.isNodeStarted()
        set(value) {
            prefs.setNodeStarted(value)
        }

    var isStartOnReboot: Boolean
        get() = prefs.isStartOnReboot()
        set(value) {
            prefs.setStartOnReboot(value)
        }

    var isIpv6Enabled: Boolean
        get() = prefs.isEnableIpv6()
        set(value) {
            prefs.setEnableIpv6(value)
        }

    fun setConnectedServerType(connectedServerType: String) {
        prefs.setConnectedServerType(connectedServerType)
    }

    var isNotificationSettingShow: Boolean
        get() = prefs.isNotificationSettingShow()
        set(value) {
            prefs.setNotificationSettingShow(value)
        }

    /**
     * With no network it returns without calling the listener at all. Otherwise it sends Loading,
     * then builds a GET request whose result arrives after this function returns, through
     * onDeviceTokenSaved or onDeviceTokenError.
     */
    suspend fun saveDeviceToken(listener: (Resource<Array<String>>) -> Unit) {
        if (NetworkHelper.isNetworkConnected(context)) {
            listener(Resource.Loading)
            Log.i(tag, "getServerListApi: ")
            // The per-device Android ID is sent as device_id, next to the stored device token.
            val android_id = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // The query string is built by plain concatenation, so the device token and ID go into
            // the URL exactly as returned.
            val url = (prefs.getApiUrl("https://api.resolver.example/") + "?"
                    + "api_username=YOUR_API_USERNAME"
                    + "&api_password=YOUR_API_PASSWORD"
                    + "&command=save_device_token"
                    + "&custom=1"
                    + "&device_token=" + prefs.getDeviceToken()
                    + "&device_type=Android"
                    + "&device_id=" + android_id)
            // Creates a new request queue on every call. Each queue starts its own dispatcher
            // threads, which stop once its request finishes.
            val queue = Volley.newRequestQueue(context)
            // Volley calls the finished listener for success, error and cancellation alike, so the
            // queue is stopped in every case.
            queue.addRequestFinishedListener<String> { queue.stop() }
            // Only the part before '?' is logged, so the credentials, token and device ID in the
            // query stay out of the log.
            Log.e(tag, "saveDeviceTokenApi url=" + url.substringBefore("?"))
            val stringRequest = StringRequest(
                Request.Method.GET, url,
                { response: String? ->
                    onDeviceTokenSaved(
                        listener,
                        response
                    )
                },
                Response.ErrorListener { e: VolleyError ->
                    onDeviceTokenError(
                        listener,
                        e
                    )
                }
            )
            queue.add(stringRequest)
        }
    }

    private fun onDeviceTokenError(
        listener: (Resource<Array<String>>) -> Unit,
        error: VolleyError
    ) {
        Log.e(tag, "getDnsServerApi: " + error.message)
        // The Volley error detail goes only to the log; the listener gets NO_RESPONSE with the
        // generic message whatever the failure was, such as a timeout or an HTTP error status.
        listener(Resource.Error(ErrorType.NO_RESPONSE, context.resources.getString(R.string.error_msg)))
    }

    private fun onDeviceTokenSaved(
        listener: (Resource<Array<String>>) -> Unit,
        response: String?
    ) {
        // The body is logged but not parsed, so any response Volley treats as success marks the
        // token as sent.
        Log.e(tag, "saveDeviceTokenApi $response")
        isDeviceTokenSent = true
        // The data is an empty array; callers get only the success message.
        listener(Resource.Success(arrayOf(), context.resources.getString(R.string.success)))
    }

    /**
     * With useSaved the stored server is returned at once on the caller's thread and nothing is
     * written. Otherwise the choice runs in the IO scope, so the listener is called from a
     * background thread, and some branches end without calling it at all.
     */
    fun getActiveServer(useSaved: Boolean = false, listener: (Resource<DnsServer>) -> Unit) {
        val dnsServer = prefs.getActiveServer()
        if (useSaved) {
            listener(Resource.Success(dnsServer, ""))
        } else {
            Log.i(tag, "getActiveServer: servertype Malware=" + prefs.isMalwareProtect())
            // Parental outranks malware: parental with encrypt gives 5, parental alone gives 4
            // whatever malware is. Without parental, malware alone gives 1, malware with encrypt
            // 2, encrypt alone 3, and all off 6. Example: parental=false, malware=true,
            // encrypt=true fails the first two tests, fails the third because encrypt is on, and
            // lands on 2.
            val serverType = if (prefs.isParentalControl() && prefs.isEncrypt()) {
                5
            } else if (prefs.isParentalControl()) {
                4
            } else if (prefs.isMalwareProtect() && !prefs.isEncrypt()) {
                1
            } else if (prefs.isMalwareProtect() && prefs.isEncrypt()) {
                2
            } else if (prefs.isEncrypt()) {
                3
            } else {
                6
            }

            Log.i(tag, "Dns Server=" + Gson().toJson(dnsServer))
            Log.i(tag, "ServerType=$serverType")
            if (dnsServer.key == "" || serverType != 0) {
                scope.launch {
                    // Every server is read from the database; the speed order of sortedList
                    // matters only in case 0, case 1 uses it just for its emptiness test, and the
                    // other branches filter dnsList in database order.
                    val dnsList = database.dnsServerDao().getAllServers()

                    val sortedList = dnsList.sortedWith(DnsServerComparator())
                    when (serverType) {
                        // non encrpt with default
                        0 -> {
                            // Takes the first server in ascending speed order that has an IPv4
                            // address and stores it as active.
                            if (sortedList.isNotEmpty()) {
                                for (i in sortedList.indices) {
                                    if (sortedList[i].addressV4.isNotEmpty()) {
                                        prefs.setActiveServer(sortedList[i])
                                        listener(Resource.Success(sortedList[i], ""))
                                        break
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }
                        }
                        // Malware
                        1 -> {
                            // This case tests only that the server list is non-empty, not the
                            // saved key. A saved server already of DnsFlex type is returned
                            // without being stored again; otherwise the first DnsFlex entry with
                            // an IPv4 address is stored and returned.
                            if (sortedList.isNotEmpty()) {
                                if (dnsServer.type == DnsType.DnsFlex.name) {
                                    listener(Resource.Success(dnsServer, ""))
                                } else {
                                    val matchingServers =
                                        dnsList.filter { it.type == DnsType.DnsFlex.name }
                                    // If no entry has an address, or the filtered list is
                                    // empty, no callback is made.
                                    for (i in matchingServers.indices) {
                                        if (matchingServers[i].addressV4.isNotEmpty()) {
                                            prefs.setActiveServer(matchingServers[i])
                                            Log.e(
                                                tag,
                                                "getActiveServer: dns Inside Fetch =" + Gson().toJson(
                                                    matchingServers[i]
                                                )
                                            )
                                            listener(Resource.Success(matchingServers[i], ""))
                                            break
                                        }
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }

                        }
                        // Malware + Encrypt
                        2 -> {
                            // A saved server with an empty key ends in INVALID_DATA. A saved DoH
                            // server whose lowercased name contains the marker text is kept as is;
                            // otherwise the first DoH entry with that name marker and a non-empty
                            // hostName is stored and returned. Encrypted choices test hostName
                            // rather than the IPv4 address.
                            if (dnsServer.key != "") {
                                if (dnsServer.type == DnsType.Doh.name && dnsServer.name.lowercase()
                                        .contains("dnsflex")
                                ) {
                                    listener(Resource.Success(dnsServer, ""))
                                } else {

                                    val matchingServers =
                                        dnsList.filter { it.type == DnsType.Doh.name && it.name.lowercase()
                                            .contains("dnsflex".lowercase()) }
                                    Log.e(
                                        tag,
                                        "getActiveServer: malware encrypt on json =" + Gson().toJson(
                                            matchingServers
                                        )
                                    )
                                    for (i in matchingServers.indices) {
                                        if (matchingServers[i].hostName.isNotEmpty()) {
                                            prefs.setActiveServer(matchingServers[i])
                                            Log.e(
                                                tag,
                                                "getActiveServer: dns Inside Fetch =" + Gson().toJson(
                                                    matchingServers[i]
                                                )
                                            )
                                            listener(Resource.Success(matchingServers[i], ""))
                                            break
                                        }
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }
                        }
                        // Encrypt
                        3 -> {
                            // Same test and filter as case 2, so encrypt alone and malware with
                            // encrypt end on the same kind of DoH server; if none has a hostName,
                            // the listener is never called.
                            if (dnsServer.key != "") {
                                if (dnsServer.type == DnsType.Doh.name && dnsServer.name.lowercase()
                                        .contains("dnsflex")
                                ) {
                                    listener(Resource.Success(dnsServer, ""))
                                } else {

                                    val matchingServers =
                                        dnsList.filter { it.type == DnsType.Doh.name && it.name.lowercase()
                                            .contains("dnsflex".lowercase()) }
                                    Log.e(
                                        tag,
                                        "getActiveServer: malware encrypt on json =" + Gson().toJson(
                                            matchingServers
                                        )
                                    )
                                    for (i in matchingServers.indices) {
                                        if (matchingServers[i].hostName.isNotEmpty()) {
                                            prefs.setActiveServer(matchingServers[i])
                                            Log.e(
                                                tag,
                                                "getActiveServer: dns Inside Fetch =" + Gson().toJson(
                                                    matchingServers[i]
                                                )
                                            )
                                            listener(Resource.Success(matchingServers[i], ""))
                                            break
                                        }
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }
                        }
                        // Parental
                        4 -> {
                            if (dnsServer.key != "") {
                                // A saved Secure server is kept; otherwise the first Secure entry
                                // with an IPv4 address is stored, and none with an address means
                                // no callback.
                                if (dnsServer.type == DnsType.Secure.name) {
                                    listener(Resource.Success(dnsServer, ""))
                                } else {
                                    val matchingServers =
                                        dnsList.filter { it.type == DnsType.Secure.name }
                                    for (i in matchingServers.indices) {
                                        if (matchingServers[i].addressV4.isNotEmpty()) {
                                            prefs.setActiveServer(matchingServers[i])
                                            Log.e(
                                                tag,
                                                "getActiveServer: dns Inside Fetch =" + Gson().toJson(
                                                    matchingServers[i]
                                                )
                                            )
                                            listener(Resource.Success(matchingServers[i], ""))
                                            break
                                        }
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }
                        }
                        // Parental + Encrypt
                        5 -> {
                            if (dnsServer.key != "") {
                                // A saved SecureDoh server is kept; otherwise the first SecureDoh
                                // entry with a hostName is stored and returned, and none means no
                                // callback.
                                if (dnsServer.type == DnsType.SecureDoh.name) {
                                    listener(Resource.Success(dnsServer, ""))
                                } else {
                                    val matchingServers =
                                        dnsList.filter { it.type == DnsType.SecureDoh.name }
                                    for (i in matchingServers.indices) {
                                        if (matchingServers[i].hostName.isNotEmpty()) {
                                            prefs.setActiveServer(matchingServers[i])
                                            Log.e(
                                                tag,
                                                "getActiveServer: dns Inside Fetch =" + Gson().toJson(
                                                    matchingServers[i]
                                                )
                                            )
                                            listener(Resource.Success(matchingServers[i], ""))
                                            break
                                        }
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }
                        }

                        // Plain server, otherwise the default server
                        6 -> {
                            if (dnsServer.key != "") {
                                // A saved server of any type other than Doh, SecureDoh, CustomDoh
                                // or Secure is stored again and returned, so a plain server chosen
                                // earlier stays active once protection is off.
                                if (dnsServer.type != DnsType.Doh.name && dnsServer.type != DnsType.SecureDoh.name && dnsServer.type != DnsType.CustomDoh.name && dnsServer.type != DnsType.Secure.name) {
                                    prefs.setActiveServer(dnsServer)
                                    listener(Resource.Success(dnsServer, ""))
                                } else {
                                    // A saved encrypted or filtering server is replaced by the
                                    // stored UDP server. Example: saved type Doh and a UDP server
                                    // with a non-empty key makes that UDP server active; with an
                                    // empty UDP key, the first Public or DnsFlex entry with an
                                    // IPv4 address is used instead.
                                    val defaultServer =
                                        prefs.getActiveUDPServer()
                                    if (defaultServer.key.isEmpty()) {
                                        val matchingServers =
                                            dnsList.filter { it.type == DnsType.Public.name || it.type == DnsType.DnsFlex.name }
                                        for (i in matchingServers.indices) {
                                            if (matchingServers[i].addressV4.isNotEmpty()) {
                                                prefs.setActiveServer(matchingServers[i])
                                                Log.e(
                                                    tag,
                                                    "getActiveServer: dns Inside Fetch =" + Gson().toJson(
                                                        matchingServers[i]
                                                    )
                                                )
                                                listener(Resource.Success(matchingServers[i], ""))
                                                break
                                            }
                                        }
                                    } else {
                                        prefs.setActiveServer(defaultServer)
                                        listener(Resource.Success(defaultServer, ""))
                                    }
                                }
                            } else {
                                listener(Resource.Error(ErrorType.INVALID_DATA, ""))
                            }

                        }
                    }
                }
            }
        }
    }
}
