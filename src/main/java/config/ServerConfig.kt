package config

import app.prefs3.DnsServerConfig
import https.HttpsUpstreamAddress

/**
 * The DoH server DnsVpnService runs on. Upstream listeners are handed every upstream address each
 * time the service rebuilds its connection to the server.
 */
class ServerConfig(val dnsServerConfig: DnsServerConfig) {
    private val upstreamListeners = mutableListOf<(ServerConfig, HttpsUpstreamAddress) -> Unit>()

    val upstreamAddresses: List<HttpsUpstreamAddress>
        get() = dnsServerConfig.serverInformation.addresses()

    fun addUpstreamListener(listener: (ServerConfig, HttpsUpstreamAddress) -> Unit) {
        synchronized(upstreamListeners) { upstreamListeners.add(listener) }
    }

    fun notifyUpstreamListeners() {
        // The list is copied under the lock, so listeners run without holding it and may add
        // listeners meanwhile.
        val listeners = synchronized(upstreamListeners) { upstreamListeners.toList() }
        for (listener in listeners) {
            // Each listener gets each address: two listeners and three addresses make six calls.
            upstreamAddresses.forEach { listener(this, it) }
        }
    }
}
