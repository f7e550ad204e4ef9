/*
 * A ViewModel that relays app settings to and from a DashboardRepository, turns the repository's
 * active DNS server into a ConfigFile of address entries, and probes user-entered DNS-over-HTTPS
 * URLs to learn which request formats they answer. Most methods pass a single value through to the
 * repository. applyDnsConfig, saveDeviceToken and getActiveServer hand results back through
 * callbacks. Coroutines run in viewModelScope, a SupervisorJob on the main dispatcher that
 * onCleared cancels. addServer's probing instead runs in GlobalScope.
 */
package dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.dashboard.repository.DashboardRepository
import app.upstream.ServerEntry
import dnstunnelproxy.SupportLevel
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.vpn.db.RuleDatabaseUpdateJobService
import resource.Resource
import org.minidns.dnsmessage.Question
import org.minidns.dnsmessage.DnsMessage
import org.minidns.record.Record
import https.ResponseType
import https.ServerConfiguration
import https.RequestType
import https.HttpsDnsServerInformation
import https.HttpsDnsServerConfiguration
import dnstunnelproxy.ServerFeatures
import https.HttpsDnsHandle
import https.HttpsUpstreamAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import config.ConfigFile
import config.ConfigFile.ConfigEntry
import config.ConfigWriter

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * With a SupervisorJob, one failing child coroutine does not cancel the others. onCleared
     * cancels the job and with it every coroutine in viewModelScope.
     */
    private val viewModelJob = SupervisorJob()
    /**
     * createCoroutineContext reads viewModelJob, so this declaration must stay below viewModelJob.
     * If it moved above, the job would not yet be set when the scope is built.
     */
    private val viewModelScope = CoroutineScope(createCoroutineContext())
    /**
     * Assigned in the init block, which runs after appContext (declared above it) has been set.
     */
    var repository: DashboardRepository
    private val appContext = getApplication<Application>().applicationContext
    private val TAG = "DashBoardViewModel"
    val tagName: String get() = this.TAG

    fun createCoroutineContext(): CoroutineContext {
        return (viewModelJob + Dispatchers.Main)
    }


    init {
        repository = DashboardRepository(appContext)
    }

    fun getIsAlarmSet(): Boolean {
        return repository.isAlarmSet()
    }

    fun setAlarmSet(isAlaramSet: Boolean) {
        repository.setAlarmSet(isAlaramSet)
    }
    fun setConnectedServerType(connectedServerType: String) {
        repository.setConnectedServerType(connectedServerType)
    }
    /**
     * isConfirm is passed straight to repository.getActiveServer. Each server address becomes one
     * ConfigEntry of type 1 carrying the server's name. The file is scheduled and written only on
     * Success; Error and Loading leave the existing config untouched.
     */
    fun applyDnsConfig(isConfirm: Boolean = false) {

        val configFile = ConfigFile()
        // Read once, before the callback runs. Later writes to repository.isIpv6Enabled inside the
        // callback do not change this file's flag.
        configFile.ipv6Enabled = repository.isIpv6Enabled
        configFile.dnsEnabled = true
        configFile.ruleSet.enabled = true
        configFile.dohEnabled = false

        repository.getActiveServer(isConfirm) {
            when (it) {
                is Resource.Success -> {

                    val dnsServer: DnsServer = it.data

                    if (repository.isIpv6Enabled) {
                        if (dnsServer.addressV4.isNotEmpty()) {
                            val addressesV4 = dnsServer.addressV4.split(",")
                            if (addressesV4.isNotEmpty()) {
                                for (index in addressesV4.indices) {
                                    val entry = ConfigEntry()
                                    entry.name = dnsServer.name
                                    entry.type = 1
                                    entry.value = addressesV4[index]
                                    configFile.ruleSet.entries.add(entry)
                                }
                            } else {
                                val entry = ConfigEntry()
                                entry.name = dnsServer.name
                                entry.type = 1
                                entry.value = dnsServer.addressV4
                                configFile.ruleSet.entries.add(entry)
                            }

                        }
                        // With IPv6 on but no v6 address, only the v4 address(es) added above are
                        // used; with neither, one empty entry is added, as in the IPv6-off path.
                        if (dnsServer.addressV6.isNotEmpty()) {

                            // A comma-separated v6 list gets one entry per item; a single v6
                            // address gets one entry.
                            if (dnsServer.addressV6.contains(",")) {
                                repository.isIpv6Enabled = true
                                val addressesV6 = dnsServer.addressV6.split(",")
                                if (addressesV6.isNotEmpty()) {
                                    for (index in addressesV6.indices) {
                                        val entry = ConfigEntry()
                                        entry.name = dnsServer.name
                                        entry.type = 1
                                        entry.value = addressesV6[index]
                                        configFile.ruleSet.entries.add(entry)
                                    }
                                }
                            } else {
                                val entry = ConfigEntry()
                                entry.name = dnsServer.name
                                entry.type = 1
                                entry.value = dnsServer.addressV6
                                configFile.ruleSet.entries.add(entry)
                            }
                        } else if (dnsServer.addressV4.isEmpty()) {

                            if (dnsServer.addressV4.contains(",")) {
                                val addressesV4 = dnsServer.addressV4.split(",")
                                if (addressesV4.isNotEmpty()) {
                                    for (index in addressesV4.indices) {
                                        val entry = ConfigEntry()
                                        entry.name = dnsServer.name
                                        entry.type = 1
                                        entry.value = addressesV4[index]
                                        configFile.ruleSet.entries.add(entry)
                                    }
                                }
                            } else {
                                val entry = ConfigEntry()
                                entry.name = dnsServer.name
                                entry.type = 1
                                entry.value = dnsServer.addressV4
                                configFile.ruleSet.entries.add(entry)
                            }
                        }
                    } else {

                        // ipv6 not enabled

                        repository.isIpv6Enabled = false

                        // Without a comma the whole string is one entry, so an empty addressV4
                        // yields a single entry with an empty value.
                        if (dnsServer.addressV4.contains(",")) {
                            val addressesV4 = dnsServer.addressV4.split(",")
                            if (addressesV4.isNotEmpty()) {
                                for (index in addressesV4.indices) {
                                    val entry = ConfigEntry()
                                    entry.name = dnsServer.name
                                    entry.type = 1
                                    entry.value = addressesV4[index]
                                    configFile.ruleSet.entries.add(entry)
                                }
                            }
                        } else {
                            val entry = ConfigEntry()
                            entry.name = dnsServer.name
                            entry.type = 1
                            entry.value = dnsServer.addressV4
                            configFile.ruleSet.entries.add(entry)
                        }
                    }

                    // Both calls receive the same fully built configFile, and scheduling comes
                    // before the write.
                    RuleDatabaseUpdateJobService.scheduleUpdate(appContext, configFile)
                    ConfigWriter.writeConfig(appContext, configFile)
                }
                is Resource.Error -> {

                }
                Resource.Loading -> {}
            }
        }
    }

    fun isDnsConnected(): Boolean {
        return repository.isDnsConnected
    }

    fun setDnsConnected(isDnsConnected: Boolean) {
        repository.isDnsConnected = isDnsConnected

    }

    fun isIpv6Enabled(): Boolean {
        return repository.isIpv6Enabled
    }

    fun setIpv6Enabled(isEnableIpv6: Boolean) {
        repository.isIpv6Enabled = isEnableIpv6
    }

    fun isEncrypted(): Boolean {
        return repository.isEncrypt
    }

    fun setEncryptEnabled(isEncrypt: Boolean) {
        repository.isEncrypt = isEncrypt
    }

    fun isFirstTimeSetData(): Boolean {
        return repository.isFirstTimeSetData
    }

    fun setFirstTimeSetData(isFirstTimeSetData: Boolean) {
        repository.isFirstTimeSetData = isFirstTimeSetData
    }

    fun isGetStarted(): Boolean {
        return repository.isGetStarted
    }

    fun setGetStarted(isGetStarted: Boolean) {
        repository.isGetStarted = isGetStarted
    }


    fun isMalwareProtect(): Boolean {
        return repository.isMalwareProtect
    }

    fun setMalwareProtect(isMalwareProtect: Boolean) {
        repository.isMalwareProtect = isMalwareProtect
    }

    fun isNodeStarted(): Boolean {
        return repository.isNodeStarted
    }

    fun setNodeStarted(isNodeStarted: Boolean) {
        repository.isNodeStarted = isNodeStarted
    }

    fun isNotificationSettingShown(): Boolean {
        return repository.isNotificationSettingShow
    }

    fun setNotificationSettingShow(isNotificationSettingShow: Boolean) {
        repository.isNotificationSettingShow = isNotificationSettingShow
    }

    fun isParentalControl(): Boolean {
        return repository.isParentalControl
    }

    fun setParentalControl(isParentalControl: Boolean) {
        repository.isParentalControl = isParentalControl
    }

    fun getServerApiCallTime(): String {
        return repository.lastServerApiCallTime
    }
    fun setServerApiCallTime(serverApiCallTime: String) {
        repository.setServerApiCallTime(serverApiCallTime)
    }

    /**
     * Each Resource state from the repository, Loading included, reaches the listener unchanged.
     * The call is started from the main dispatcher.
     */
    fun saveDeviceToken(listener: ((Resource<Array<String>>) -> Unit)) {
        viewModelScope.launch {
            repository.saveDeviceToken { result ->
                when (result) {
                    is Resource.Success -> {
                        listener(result)
                    }
                    is Resource.Error -> {
                        listener(result)
                    }
                    Resource.Loading -> {
                        listener(result)
                    }
                }
            }
        }
    }

    fun isStartOnReboot(): Boolean {
        return repository.isStartOnReboot
    }

    fun setStartOnReboot(isStartOnReboot: Boolean) {
        repository.isStartOnReboot = isStartOnReboot
    }

    fun createUpstreamAddress(url: String): HttpsUpstreamAddress {
        val address = url.toHttpUrl()
        // Prefer the host as it is spelled in the given url
        val hostStartIdx = url.indexOf(address.host, ignoreCase = true)
        val hostPart = if (hostStartIdx > 0) {
            url.substring(hostStartIdx, hostStartIdx + address.host.length)
        } else null
        val host = hostPart ?: address.host
        // HttpUrl fills in the scheme default when no port is written, so an https URL without one
        // yields 443.
        val port = address.port
        // A bare trailing slash yields [""], which counts as no path. "/dns-query" becomes
        // "dns-query", "/a/b" becomes "a/b", and "/dns-query/" gives ["dns-query",""], which
        // becomes "dns-query/".
        val path = address.pathSegments
                .takeIf { it.isNotEmpty() && (it.size > 1 || "" !in it) }
                ?.joinToString("/")
        // The lambda picks which known groups to return, and only the first is used. With an
        // explicit path it returns none, so the code falls through to a new address.
        val serverGroup = HttpsDnsHandle.findKnownServers { allServer ->
            // If there is no explicitly specified path we can try to look up a well known
            // server group for the url's host. If a path was explicitly specified that takes
            // precedence.
            if (path != null) {
                emptyList<HttpsDnsServerInformation>()
            } else {
                // Look through all known servers to see if we have one with the same host and port
                allServer.values.filter { group ->
                    group.servers.any { server ->
                        server.address.host == host
                                && server.address.port == port
                    }
                }
            }
        }.firstOrNull()
        // The group was chosen by host and port, but inside it the server is picked by host alone.
        // With no group or no match, a new address is built, with the path only when one was
        // given.
        val server = serverGroup?.let { group ->
            group.servers?.find { server -> server.address.host == host }?.address
        }
                ?: if (path != null) HttpsUpstreamAddress(host, port, path) else HttpsUpstreamAddress(host, port)

        return server
    }

    /**
     * Both URLs are parsed on the caller's thread before any coroutine starts, so a bad URL throws
     * here. A null or blank secondary is skipped, and the primary always comes first in the
     * results.
     */
    fun addServer(
            name: String,
            primary: String,
            secondary: String?,
            onServerAdded: (ServerEntry<*>) -> Unit
    ) {

        // This pair is also the fallback request type when a server answers none of the probes.
        val requestTypes = RequestType.WIREFORMAT_POST to ResponseType.WIREFORMAT

        // Determine the DNS servers for all supported request types.
        val servers = mutableListOf<HttpsUpstreamAddress>()
        servers.add(createUpstreamAddress(primary))
        if (!secondary.isNullOrBlank()) {
            servers.add(createUpstreamAddress(secondary))
        }

        // GlobalScope with no dispatcher runs on Dispatchers.Default, off the main thread.
        // Cancelling viewModelJob in onCleared does not stop this work or the callback it posts.
        GlobalScope.launch {

            // The three request/response pairs are tried in this order, one network query each per
            // server, run one after another.
            val supportedTypes = mapOf(
                    requestTypes,
                    RequestType.WIREFORMAT to ResponseType.WIREFORMAT,
                    RequestType.PARAMETER_REQUEST to ResponseType.JSON
            )

            val results = servers.map { server ->
                // Test what methods are supported by the server by sending a basic request.
                val supported = supportedTypes.mapNotNull { type ->
                    try {
                        val response = ServerConfiguration.createSimpleServerConfig(
                                server,
                                type.key,
                                type.value
                        ).query(
                                Question("example.com", Record.TYPE.A)
                        )
                        // Only a NO_ERROR answer counts as support. A null response, any other
                        // response code or a thrown exception drops that pair.
                        if (response?.responseCode == DnsMessage.RESPONSE_CODE.NO_ERROR) {
                            return@mapNotNull type.toPair()
                        }
                    } catch (ex: Exception) {
                        // Ignored.
                    }
                    return@mapNotNull null
                }
                // This local value shadows the outer map. Example: a server that answers only
                // WIREFORMAT gets {WIREFORMAT to WIREFORMAT}; a server answering nothing gets
                // {WIREFORMAT_POST to WIREFORMAT}. That way every configuration carries at least
                // one request type.
                val supportedTypes = if (supported.isNotEmpty())

                    supported.toMap() else setOf(requestTypes).toMap()
                return@map HttpsDnsServerConfiguration(
                        address = server,
                        requestTypes = supportedTypes,
                        experimental = false
                )
            }

            // The callback is posted to the main thread only after every server has been probed,
            // so the listener runs once with all results.
            GlobalScope.launch(Dispatchers.Main) {

                // The group is built from the probe results alone, with every ServerFeatures slot
                // UNKNOWN.
                val userEntry = HttpsDnsServerInformation(
                        name,
                        ServerFeatures(SupportLevel.UNKNOWN, SupportLevel.UNKNOWN, SupportLevel.UNKNOWN, SupportLevel.UNKNOWN)
                        , results, listOf()
                )

                onServerAdded.invoke(userEntry)
            }

        }
    }

    /**
     * Every Resource state is forwarded, Loading included. The inner launches belong to
     * viewModelScope, so a result still pending when the ViewModel is cleared never reaches the
     * listener.
     */
    fun getActiveServer(listener: ((Resource<DnsServer>) -> Unit)) {
        viewModelScope.launch {
            // The repository answers on its IO thread; the listener runs on the main thread.
            repository.getActiveServer { result -> viewModelScope.launch {
                when (result) {
                    is Resource.Success -> {
                        listener(result)
                    }
                    is Resource.Error -> {
                        listener(result)
                    }
                    Resource.Loading -> {
                        listener(result)
                    }
                }
            } }
        }
    }

    /**
     * Cancelling the job stops every coroutine started in viewModelScope, including listener
     * deliveries queued by getActiveServer and saveDeviceToken.
     */
    override fun onCleared() {
        viewModelJob.cancel()
    }
}
