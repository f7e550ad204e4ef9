/*
 * Keeps the app's settings in the "SECURE_DNS" SharedPreferences file: on/off flags, a device
 * token, an API call time, the connected server type, and the active servers stored as Gson JSON.
 * Each setter puts its value through the one shared editor and commits it at once. Each getter
 * reads prefs directly with a fixed default, so it sees any value a setter has already committed.
 * setActiveServer also writes the UDP server entry when the server is a plain type, so the two
 * server getters can return different servers.
 */
package app.prefs2

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.renritix.sdns.data.entity.DnsServer
import model.DnsType

class AppPreferences(val context: Context) {

    companion object

    /**
     * Every key read or written by this class lives in this one file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "SECURE_DNS",
        Context.MODE_MULTI_PROCESS
    )
    /**
     * Created once and reused by every setter instead of calling prefs.edit() each time; a put
     * only reaches storage through the commit() that follows it.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()
    private val TAG: String = "Preference Manager"


    init {
        editor.apply()
    }


    /**
     * commit() writes on the calling thread, and its Boolean result is ignored here and in every
     * other setter.
     */
    fun setFirstTimeSetData(isFirstTimeSetData: Boolean) {
        editor.putBoolean("isFirstTimeSetData", isFirstTimeSetData)

        editor.commit()
    }

    fun setGetStarted(isGetStarted: Boolean) {
        editor.putBoolean("isGetStarted", isGetStarted)
        editor.commit()
    }

    fun setMalwareProtect(isMalwareProtect: Boolean) {
        editor.putBoolean("isMalwareProtect", isMalwareProtect)
        editor.commit()
    }

    fun setNodeStarted(isNodeStarted: Boolean) {
        editor.putBoolean("isNodeStarted", isNodeStarted)
        editor.commit()
    }

    fun setNotificationSettingShow(isNotificationSettingShow: Boolean) {
        editor.putBoolean("isNotificationSettingShow", isNotificationSettingShow)
        editor.commit()
    }

    fun setParentalControl(isParentalControl: Boolean) {
        editor.putBoolean("isParentalControl", isParentalControl)
        editor.commit()
    }

    /**
     * The time is kept as text; getServerApiCallTime returns "0" until this has been called.
     */
    fun setServerApiCallTime(serverApiCallTime: String) {
        editor.putString("serverApiCallTime", serverApiCallTime)
        editor.commit()
    }

    fun setStartOnReboot(isStartOnReboot: Boolean) {
        editor.putBoolean("isStartOnReboot", isStartOnReboot)
        editor.commit()
    }

    /**
     * Returns a new DnsServer() when nothing has been stored yet; otherwise parses the JSON
     * written by setActiveServer, and a Gson parse error is not caught here.
     */
    fun getActiveServer(): DnsServer {
        var serverData = prefs.getString("activeServer", "") ?: ""
        val gson = Gson()
        return if (serverData.isNullOrEmpty() || serverData == "") {
            DnsServer()
        } else {
            gson.fromJson(serverData, DnsServer::class.java)
        }

    }

    /**
     * Reads the entry written by setActiveUDPServer, which setActiveServer also calls for plain
     * server types, and falls back to a new DnsServer() when it is empty.
     */
    fun getActiveUDPServer(): DnsServer {
        var serverData = prefs.getString("activeUDPServer", "") ?: ""
        val gson = Gson()
        return if (serverData.isNullOrEmpty() || serverData == "") {
            DnsServer()
        } else {
            gson.fromJson(serverData, DnsServer::class.java)
        }

    }

    fun getConnectedServerType(): String {
        // Defaults to DnsType.Node's name when nothing has been stored.
        return prefs.getString("ConnectedServerType", DnsType.Node.name) ?: DnsType.Node.name
    }

    fun getDeviceToken(): String {
        return prefs.getString("deviceToken", "") ?: ""
    }

    /**
     * Base address of the server-list API: the stored "apiUrl" when set, else the given default.
     */
    fun getApiUrl(defaultUrl: String): String {
        return prefs.getString("apiUrl", defaultUrl) ?: defaultUrl
    }

    fun getServerApiCallTime(): String {
        return prefs.getString("serverApiCallTime", "0") ?: "0"
    }

    /**
     * Types are compared by their name strings. For example, a server whose type is
     * DnsType.Doh.name updates only "activeServer", so getActiveUDPServer keeps returning the last
     * plain server. Otherwise the UDP entry is committed first, followed by a separate commit of
     * "activeServer".
     */
    fun setActiveServer(dnsServer: DnsServer) {

        // Only plain (non-DoH, non-secure) servers are also stored as the UDP server.
        if (dnsServer.type != DnsType.Doh.name && dnsServer.type != DnsType.SecureDoh.name && dnsServer.type != DnsType.CustomDoh.name && dnsServer.type != DnsType.Secure.name) {
            setActiveUDPServer(dnsServer)
        }


        val gson = Gson()
        val json = gson.toJson(dnsServer)

        editor.putString("activeServer", json)
        editor.commit()
    }

    fun setActiveUDPServer(dnsServer: DnsServer) {
        val gson = Gson()
        val json = gson.toJson(dnsServer)

        editor.putString("activeUDPServer", json)
        editor.commit()
    }

    fun isAlaramSet(): Boolean {
        return prefs.getBoolean("isAlaramSet", false)
    }

    fun isDeviceTokenSent(): Boolean {
        return prefs.getBoolean("isDeviceTokenSent", false)
    }

    fun isDnsConnected(): Boolean {
        return prefs.getBoolean("isDnsConnected", false)
    }

    fun isEnableIpv6(): Boolean {
        return prefs.getBoolean("isEnableIpv6", false)
    }

    fun isEncrypt(): Boolean {

        return prefs.getBoolean("isEncrypt", false)
    }


    fun isFirstTimeSetData(): Boolean {
        return prefs.getBoolean("isFirstTimeSetData", false)
    }

    fun isGetStarted(): Boolean {
        return prefs.getBoolean("isGetStarted", false)
    }

    fun isMalwareProtect(): Boolean {
        return prefs.getBoolean("isMalwareProtect", false)
    }

    fun isNodeStarted(): Boolean {
        return prefs.getBoolean("isNodeStarted", false)
    }

    fun isNotificationSettingShow(): Boolean {
        return prefs.getBoolean("isNotificationSettingShow", false)
    }

    fun isParentalControl(): Boolean {
        return prefs.getBoolean("isParentalControl", false)
    }

    /**
     * Unlike the other flags, this one defaults to true, so start-on-reboot is on until it is
     * turned off explicitly.
     */
    fun isStartOnReboot(): Boolean {
        return prefs.getBoolean("isStartOnReboot", true)
    }


    fun setAlaramSet(isAlaramSet: Boolean) {
        editor.putBoolean("isAlaramSet", isAlaramSet)
        editor.commit()
    }

    /**
     * The key "ConnectedServerType" must match the one getConnectedServerType reads. Any string is
     * accepted, not only DnsType names.
     */
    fun setConnectedServerType(connectedServerType: String) {
        editor.putString("ConnectedServerType", connectedServerType)
        editor.commit()
    }

    fun setDeviceToken(deviceToken: String) {
        editor.putString("deviceToken", deviceToken)
        editor.commit()
    }

    fun setDeviceTokenSent(isDeviceTokenSent: Boolean) {
        editor.putBoolean("isDeviceTokenSent", isDeviceTokenSent)
        editor.commit()
    }

    fun setDnsConnected(isDnsConnected: Boolean) {
        editor.putBoolean("isDnsConnected", isDnsConnected)
        editor.commit()
    }

    fun setEnableIpv6(isEnableIpv6: Boolean) {
        editor.putBoolean("isEnableIpv6", isEnableIpv6)
        editor.commit()
    }

    fun setEncrypt(isEncrypt: Boolean) {
        editor.putBoolean("isEncrypt", isEncrypt)
        editor.commit()
    }

}
