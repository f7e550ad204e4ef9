package com.renritix.service

import android.net.ConnectivityManager
import android.net.VpnService
import application.app
import cache.CachedResponse
import com.renritix.isTunnelActive
import com.renritix.settings
import config.ServerConfig
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import logging.logInfo
import app.tunnel.ProxyBase
import upstream.UpstreamAddress

class DnsVpnService : VpnService() {

    private var vpnInterface: Any? = null
    private lateinit var serverConfig: ServerConfig

    private class ResolveState {
        var tries = 0
        var backoff = 0.0
    }

    object ResolveRetryCache : kotlin.jvm.functions.Function0<CoroutineScope> {
        /**
         * Each invocation creates a new single-thread scope and thread; nothing here closes it.
         */
        override fun invoke(): CoroutineScope = CoroutineScope(newSingleThreadContext("service-resolve-retry"))
    }

    private fun retryResolve(upstream: UpstreamAddress, delayTime: Int) {
        // Skips the attempt while a resolve is already running; callbacks are removed only when
        // the fresh resolve returns at least one address.
        if (!upstream.resolver.isResolving()) {
            val addresses = upstream.resolver.resolveAddresses(renew = true)
            if (!addresses.isNullOrEmpty()) {
                upstream.resolver.removeCallback(delayTime)
            }
        }
    }

    private fun clearCacheListeners(callbacks: List<CachedResponse>) {
        app.cache.removeListeners(callbacks)
    }

    private object NoOpAction : kotlin.jvm.functions.Function0<Unit> {
        override fun invoke() { }
    }

    private object NoOpCallback : kotlin.jvm.functions.Function0<Unit> {
        override fun invoke() { }
    }

    // Waits out the rest of a 750 ms window, then runs the block if the scope is still active.
    private fun delayedInvoke(scope: CoroutineScope, elapsedMs: Long, block: () -> Unit): Job {
        return scope.launch() {
            // If elapsedMs is 750 or more the delay is zero or negative, so the block runs without
            // waiting.
            delay(750 - elapsedMs)
            if (isActive) {
                block()
            }
        }
    }

    private fun runFirstHandle() {
        refreshNetwork()
    }

    class FirstAddressProvider(private val list: List<InetAddress>) : kotlin.jvm.functions.Function0<InetAddress> {
        /**
         * Throws NoSuchElementException if the list is empty.
         */
        override fun invoke(): InetAddress = list.first()
    }

    private class NetworkChangeCallback(private val connectivityManager: ConnectivityManager, private val parentService: DnsVpnService) : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            super.onAvailable(network)
            val activeNetwork = connectivityManager.activeNetworkInfo
            val networkInfo = connectivityManager.getNetworkInfo(network)
            parentService.logInfo("Network became available: $network, info: $networkInfo, current active network: $activeNetwork")
            onNetworkChanged()
        }

        override fun onLost(network: android.net.Network) {
            super.onLost(network)
            val activeNetwork = connectivityManager.activeNetworkInfo
            val networkInfo = connectivityManager.getNetworkInfo(network)
            parentService.logInfo("Network lost: $network, info: $networkInfo, current active network: $activeNetwork")
            onNetworkChanged()
        }

        override fun onLinkPropertiesChanged(network: android.net.Network, linkProperties: android.net.LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            // A link property change while the tunnel is up tears the service down completely
            // instead of reconnecting.
            if (parentService.isTunnelActive) {
                parentService.clearDnsCache()
                parentService.disconnect()
                parentService.stopForeground(true)
                parentService.stopSelf()
            }
        }

        private fun onNetworkChanged() {
            // Network callbacks can arrive before serverConfig is set, so the lateinit check
            // avoids an access exception.
            if (parentService::serverConfig.isInitialized) {
                // Each network change registers one more listener; when it fires, the resolver is
                // reset and cleared before it is rebuilt.
                parentService.serverConfig.addUpstreamListener { _, upstreamAddress ->
                    upstreamAddress.resolver.reset()
                    upstreamAddress.resolver.clearCallbacks()
                    parentService.rebuildResolver()
                }
            }
            // Reconnect only when an interface exists and the user enabled automatic reconnection.
            if (parentService.vpnInterface != null && parentService.settings.autoReconnect) {
                parentService.reestablishVpn(false, null)
            }
        }
    }

    private fun runSecondHandle() {
        refreshNetwork()
    }

    // Returns true only when another resolve attempt has been scheduled.
    private class ResolveResultListener(private val state: ResolveState, private val parentService: DnsVpnService, private val delayPeriod: Int, private val upstream: UpstreamAddress) : kotlin.jvm.functions.Function2<Exception?, Array<InetAddress>?, Boolean> {
        override fun invoke(error: Exception?, addresses: Array<InetAddress>?): Boolean {
            // A successful call with null addresses returns false without reporting resolution.
            return if (error == null) {
                if (addresses != null) {
                    parentService.logInfo("Address resolved.")
                    parentService.onAddressesResolved()
                }
                false
            } else {
                // From five failed tries onward, every further failure of any kind reports a
                // resolve failure, whether or not a retry follows.
                if (state.tries >= 5) {
                    parentService.notifyResolveFailure()
                }
                // Only timeouts and unknown-host errors are retried; any other error ends the
                // attempts and returns false.
                if ((error is TimeoutException) || (error is UnknownHostException)) {
                    parentService.logInfo("Address resolve failed: $error. Total tries ${state.tries}/70")
                    // Retries continue while tries is at most 70, so one more attempt can be
                    // scheduled after the logged limit is reached.
                    if (state.tries <= 70) {
                        parentService.scope.launch() {
                            // Wait doubles per failure from delayPeriod, capped at 45 s; with
                            // delayPeriod 1000 the waits run 1000, 2000, 4000 ... 32000, then
                            // 45000 ms.
                            val delayMs = minOf(45000L, (delayPeriod * 2.0.pow(state.backoff)).toLong())
                            state.backoff += 1.0
                            delay(delayMs)
                            // The try is counted only after the wait, so a scope cancelled
                            // mid-delay leaves the count unchanged.
                            state.tries += 1
                            // Once backoff reaches 9 it goes back to 0, so the next wait starts
                            // again at delayPeriod instead of staying at the cap.
                            if (state.backoff >= 9.0) {
                                state.backoff = 0.0
                            }
                            if (isActive) {
                                upstream.resolver.resolveAddresses(renew = true)
                            }
                        }
                        true
                    } else {
                        false
                    }
                } else {
                    parentService.logInfo("Address resolve failed: $error. Not retrying.")
                    false
                }
            }
        }
    }

    private class RouteAdder(private val isIpv6: Boolean, private val parentService: DnsVpnService, private val builder: VpnService.Builder, private val isIpv4: Boolean) : (Array<out InetAddress?>) -> Boolean {
        override fun invoke(addresses: Array<out InetAddress?>): Boolean {
            for (addr in addresses) {
                // Each host gets a single-address route, /128 for IPv6 and /32 for IPv4, and only
                // for address families that are enabled.
                if (addr is Inet6Address && isIpv6) {
                    parentService.logInfo("Adding route for Ipv6 $addr")
                    builder.addRoute(addr, 128)
                } else if (addr is Inet4Address && isIpv4) {
                    // This one IPv4 address never gets a route through the tunnel.
                    if (addr.hostAddress != "1.1.1.1") {
                        parentService.logInfo("Adding route for Ipv4 $addr")
                        builder.addRoute(addr, 32)
                    }
                }
            }
            // The result is always false, whatever addresses were added.
            return false
        }
    }

    private fun runThirdHandle() {
        refreshNetwork()
    }

    class NoOpSocketListener : ProxyBase.SocketListener {
        override fun onSocket(socket: Socket) { }
        override fun onDatagramSocket(socket: DatagramSocket) { }
    }

    private object ByteHexFormatter : kotlin.jvm.functions.Function1<kotlin.Byte, CharSequence> {
        /**
         * Bytes below 16 give a single hex digit, so 0x0A formats as "a" with no leading zero.
         */
        override fun invoke(byte: kotlin.Byte): CharSequence = byte.toUByte().toString(16)
    }
}
