/*
 * Runs a foreground Android VPN service that sends the device's DNS queries to a DNS-over-HTTPS
 * server, or in node mode answers them on a local UDP port. A start command reads the stored
 * server, builds a ServerConfig, registers a network callback and resolves the server's upstream
 * addresses, and a successful resolution calls connect, which opens either the tunnel with a
 * TunnelRunner or the local socket. Timeouts and unknown hosts are retried with exponential
 * backoff on a single-thread coroutine scope. Pause, network changes and server switches go
 * through disconnect and reestablishVpn, while stop, revoke and tunnel errors go through
 * stopService and end in tearDown. The paused flag and the current traffic stats live in the
 * companion object so the rest of the app can read them, and state changes are announced by local
 * broadcasts.
 */
package com.renritix.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import action.VpnAction
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prefs3.ServiceStatus
import app.tunnel.DnsPacketProxy
import app.tunnel.TrafficStats
import app.tunnel.TunnelRunner
import app.upstream.ServerEntry
import application.app
import cache.CachedResponse
import com.renritix.R
import com.renritix.isIpv4Enabled
import com.renritix.isIpv6Enabled
import com.renritix.isTunnelActive
import com.renritix.preferenceStore
import config.ServerConfig
import https.ServerConfiguration
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import logging.logInfo
import app.tunnel.ProxyBase
import org.minidns.dnsmessage.DnsMessage
import quic.DohUpstream
import https.HttpsUpstreamAddress

class DnsVpnService : VpnService() {

    /**
     * Holds the open tunnel descriptor or, in node mode, the local DNS socket; null means not
     * connected, and onAddressesResolved and onNetworkChanged use that to decide whether to
     * connect or reconnect.
     */
    private var vpnInterface: Any? = null
    /**
     * Set by start and replaced on a server switch; tearDown, clearDnsCache and the pause command
     * check isInitialized because they can run before start has set it.
     */
    private lateinit var serverConfig: ServerConfig
    /**
     * Created in onCreate; resolves, retries and the node-mode receive loop are launched here, and
     * onDestroy cancels it.
     */
    private lateinit var scope: CoroutineScope
    private var tunnelRunner: TunnelRunner? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set by tearDown so teardown runs once; start clears it when the service is started anew, and
     * onAddressesResolved will not connect while it is set.
     */
    private var destroyed = false

    /**
     * Built from this service and handed to each TunnelRunner in connect.
     */
    private val socketProtector = ProxyBase.SocketProtector.of(this)

    /**
     * Retry bookkeeping for one upstream address, shared by its result listener and the retry
     * coroutines it launches; rebuildResolver creates a fresh one each time, so counts start over
     * after every rebuild.
     */
    private class ResolveState {
        var tries = 0
        var backoff = 0.0
    }

    /**
     * Each call makes a new scope backed by its own single thread, so coroutines launched on it
     * never run in parallel with each other.
     */
    object ResolveRetryScopeFactory : kotlin.jvm.functions.Function0<CoroutineScope> {
        override fun invoke(): CoroutineScope = CoroutineScope(newSingleThreadContext("service-resolve-retry"))
    }

    private fun retryResolve(upstream: HttpsUpstreamAddress, delayTime: Int) {
        // Renews only when no resolve is running, and removes the callback for delayTime only if
        // the renewal returned at least one address.
        if (!upstream.resolver.isResolving()) {
            val addresses = upstream.resolver.resolveAddresses(renew = true)
            if (!addresses.isNullOrEmpty()) {
                upstream.resolver.removeCallback(delayTime)
            }
        }
    }

    private fun clearCachedResponses(callbacks: List<CachedResponse>) {
        // Removes the given entries from the app-wide response cache.
        app.cache.removeResponses(callbacks)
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
            // The wait is 750 minus elapsedMs, e.g. 200 ms elapsed leaves 550 ms; at 750 or more
            // the delay is not positive and returns at once.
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
         * Throws NoSuchElementException when the list is empty.
         */
        override fun invoke(): InetAddress = list.first()
    }

    /**
     * Registered in start; it drives reconnects on network changes and a full stop on link
     * property changes.
     */
    private class NetworkChangeCallback(private val connectivityManager: ConnectivityManager, private val parentService: DnsVpnService) : android.net.ConnectivityManager.NetworkCallback() {
        /** The server config that already holds this callback's upstream listener. */
        private var listenedConfig: ServerConfig? = null

        override fun onAvailable(network: android.net.Network) {
            super.onAvailable(network)
            // Both lookups feed only the log line; the decision is made in onNetworkChanged.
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
            // A link property change on any network while the tunnel is up drops resolved
            // addresses and cached answers and stops the service; onDestroy then runs tearDown.
            if (parentService.isTunnelActive) {
                parentService.clearDnsCache()
                parentService.disconnect()
                parentService.stopForeground(true)
                parentService.stopSelf()
            }
        }

        private fun onNetworkChanged() {
            // Compares by identity, so a ServerConfig created on a server switch gets its listener
            // once, while repeated network changes on the same config add none.
            if (parentService::serverConfig.isInitialized && listenedConfig !== parentService.serverConfig) {
                listenedConfig = parentService.serverConfig
                // One listener per server config; when it fires, the resolver is reset and
                // cleared before it is rebuilt.
                parentService.serverConfig.addUpstreamListener { _, upstreamAddress ->
                    upstreamAddress.resolver.reset()
                    upstreamAddress.resolver.clearCallbacks()
                    // This listener runs when reestablishVpn calls notifyUpstreamListeners, before
                    // reestablishVpn makes its own rebuildResolver call.
                    parentService.rebuildResolver()
                }
            }
            // Reconnects only when a tunnel or local socket is open and autoReconnect is on; a
            // paused service has a null interface and is left alone.
            if (parentService.vpnInterface != null && preferenceStore(parentService).autoReconnect) {
                parentService.reestablishVpn(false, null)
            }
        }
    }

    private fun runSecondHandle() {
        refreshNetwork()
    }

    // Returns true only when another resolve attempt has been scheduled.
    private class ResolveResultListener(private val state: ResolveState, private val parentService: DnsVpnService, private val delayPeriod: Int, private val upstream: HttpsUpstreamAddress) : kotlin.jvm.functions.Function2<Exception?, Array<InetAddress>?, Boolean> {
        override fun invoke(error: Exception?, addresses: Array<InetAddress>?): Boolean {
            // A null error with null addresses counts as finished without connecting.
            return if (error == null) {
                if (addresses != null) {
                    parentService.logInfo("Address resolved.")
                    parentService.onAddressesResolved()
                }
                false
            } else {
                // Once tries reaches 5, every failure, retryable or not, switches the notification
                // to the server-down text.
                if (state.tries >= 5) {
                    parentService.notifyResolveFailure()
                }
                if ((error is TimeoutException) || (error is UnknownHostException)) {
                    parentService.logInfo("Address resolve failed: $error. Total tries ${state.tries}/70")
                    if (state.tries <= 70) {
                        parentService.scope.launch() {
                            // Delay is delayPeriod times 2^backoff, capped at 45 s: with 1000 ms
                            // it runs 1000, 2000, 4000 up to 32000, then 45000 for backoff 6 to 8;
                            // backoff is raised before the wait and reset to 0 once it reaches 9,
                            // so the cycle starts over.
                            val delayMs = minOf(45000L, (delayPeriod * 2.0.pow(state.backoff)).toLong())
                            state.backoff += 1.0
                            delay(delayMs)
                            // tries counts only after the wait, so a failure reported during the
                            // wait still sees the old count.
                            state.tries += 1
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

    /**
     * Adds a host route, /128 or /32, for each server address of an enabled family, so traffic to
     * those hosts enters the tunnel; other families and nulls are skipped.
     */
    private class RouteAdder(private val isIpv6: Boolean, private val parentService: DnsVpnService, private val builder: VpnService.Builder, private val isIpv4: Boolean) : (Array<out InetAddress?>) -> Boolean {
        override fun invoke(addresses: Array<out InetAddress?>): Boolean {
            for (addr in addresses) {
                if (addr is Inet6Address && isIpv6) {
                    parentService.logInfo("Adding route for Ipv6 $addr")
                    builder.addRoute(addr, 128)
                } else if (addr is Inet4Address && isIpv4) {
                    if (addr.hostAddress != "1.1.1.1") {
                        parentService.logInfo("Adding route for Ipv4 $addr")
                        builder.addRoute(addr, 32)
                    }
                }
            }
            // The result is false for every input.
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
         * Unsigned lowercase hex without padding: 0x0A gives "a", 0xFF gives "ff".
         */
        override fun invoke(byte: kotlin.Byte): CharSequence = byte.toUByte().toString(16)
    }

    override fun onCreate() {
        super.onCreate()
        // One scope per service instance, created before any command arrives.
        scope = ResolveRetryScopeFactory()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or a missing extra gives null and falls through
        // to start; an unknown name makes valueOf throw.
        val command = intent?.getStringExtra(EXTRA_COMMAND)?.let { VpnAction.valueOf(it) }
        if (command == VpnAction.STOP) {
            preferenceStore(this).setServiceStatus(ServiceStatus.STOPPED)
            stopService()
            return START_NOT_STICKY
        }
        // Pause/resume toggles only a running service; before the first start or after tearDown it
        // acts like a start.
        if (command == VpnAction.PAUSE_RESUME && this::serverConfig.isInitialized && !destroyed) {
            if (paused) resume() else pause()
        } else {
            start()
        }
        // A killed service is restarted with a null intent, which takes the start path.
        return START_STICKY
    }

    override fun onRevoke() {
        // The system revoked the VPN, for instance when another VPN took over; status and teardown
        // match the stop command.
        preferenceStore(this).setServiceStatus(ServiceStatus.STOPPED)
        stopService()
    }

    override fun onDestroy() {
        // tearDown does nothing if stopService already ran it; cancelling the scope afterwards
        // ends pending retries and the node-mode loop.
        tearDown()
        scope.cancel()
        super.onDestroy()
    }

    /** Runs on the stored DoH server; a start while running switches to the server stored now. */
    private fun start() {
        val serverInformation = preferenceStore(this).getServerInformation()
        // The notification goes up before the null check, so with no stored server it shows an
        // empty name before the service stops.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.current_server_renritix_doh, serverInformation?.name ?: "")))
        if (serverInformation == null) {
            stopService()
            return
        }
        preferenceStore(this).setServiceStatus(ServiceStatus.STARTED)
        paused = false
        // A running service switches server in place; after tearDown destroyed is set, so the full
        // setup below runs again.
        if (this::serverConfig.isInitialized && !destroyed) {
            reestablishVpn(false, serverInformation)
            return
        }
        destroyed = false
        serverConfig = ServerConfig(preferenceStore(this).toDnsServerConfig(serverInformation))
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = NetworkChangeCallback(manager, this)
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        // Manager and callback are kept so tearDown can unregister the callback.
        connectivityManager = manager
        networkCallback = callback
        rebuildResolver()
    }

    private fun pause() {
        // Keeps onAddressesResolved from reconnecting while paused; the flag is static so isPaused
        // reports it to the app.
        paused = true
        disconnect()
        updateNotification(getString(R.string.not_connect))
        sendLocalBroadcast(ACTION_VPN_PAUSED)
    }

    private fun resume() {
        // The ACTIVE broadcast follows later from connect, once addresses resolve.
        paused = false
        reestablishVpn(true, null)
    }

    /**
     * Registers the resolve listeners on the server's addresses and resolves those not resolved
     * yet. The tunnel comes up once an address is resolved.
     */
    private fun rebuildResolver() {
        for (upstream in serverConfig.upstreamAddresses) {
            // Each address gets a fresh ResolveState and a base retry delay of 1000 ms.
            val listener = ResolveResultListener(ResolveState(), this, 1000, upstream)
            upstream.resolver.whenResolveFinished(callOnResolved = true) { error, addresses -> listener.invoke(error, addresses) }
            // The lookup is launched on the service scope, so rebuildResolver returns at once.
            scope.launch { upstream.resolver.resolveAddresses(renew = false) }
        }
    }

    @Synchronized
    private fun onAddressesResolved() {
        // Synchronized with disconnect; when several addresses resolve, only the first call,
        // seeing a null interface, connects.
        if (!destroyed && !paused && vpnInterface == null) connect()
    }

    private fun notifyResolveFailure() {
        // Only the notification text changes; the service keeps running and retrying.
        updateNotification(getString(R.string.error_server_down))
    }

    /**
     * Closes the tunnel and opens it again once the server's addresses are resolved: on
     * [serverInformation] when given, else on the current server after the upstream listeners ran.
     */
    private fun reestablishVpn(resumed: Boolean, serverInformation: ServerEntry<*>?) {
        disconnect()
        if (serverInformation != null) {
            // The old config's resolver callbacks are cleared before that config is replaced.
            serverConfig.upstreamAddresses.forEach { it.resolver.clearCallbacks() }
            serverConfig = ServerConfig(preferenceStore(this).toDnsServerConfig(serverInformation))
        }
        if (resumed) sendLocalBroadcast(ACTION_VPN_RESUME)
        serverConfig.notifyUpstreamListeners()
        rebuildResolver()
    }

    /**
     * Opens the VPN, whose DNS queries go to the server over HTTPS, or in node mode the local DNS
     * port. A VPN that cannot be opened stops the service.
     */
    private fun connect() {
        val serverInformation = serverConfig.dnsServerConfig.serverInformation
        if (preferenceStore(this).runWithoutVpn) {
            // A port that cannot be bound stops the whole service; stopService returns Unit, so
            // the return ends connect.
            vpnInterface = openLocalResolver(serverInformation) ?: return stopService()
        } else {
            val tun = establishVpn() ?: return stopService()
            val stats = TrafficStats()
            // DoH sockets are passed to VpnService.protect, so the service's own HTTPS traffic
            // goes outside the tunnel.
            val runner = TunnelRunner(DnsPacketProxy(DohUpstream(serverInformation) { protect(it) }), stats, socketProtector, null, null)
            runner.addErrorCallback {
                // Posted to the main thread; the identity check ignores errors from a runner that
                // disconnect has already cleared or a later connect replaced.
                Handler(Looper.getMainLooper()).post { if (tunnelRunner === runner) stopService() }
            }
            vpnInterface = tun
            tunnelRunner = runner
            currentTrafficStats = stats
            // The same descriptor serves as input and output; the fields are set before run so
            // disconnect can stop this runner.
            runner.run(tun, tun)
        }
        updateNotification(getString(R.string.current_server_renritix_doh, serverInformation.name))
        sendLocalBroadcast(ACTION_VPN_ACTIVE)
    }

    /**
     * The VPN advertises one private DNS address and routes it, and the server's own addresses,
     * into the tunnel; the server connections themselves are protected from it.
     */
    private fun establishVpn(): ParcelFileDescriptor? {
        val isIpv4 = isIpv4Enabled(this)
        val isIpv6 = isIpv6Enabled(this)
        return try {
            val dnsAddressV4 = InetAddress.getByName(DNS_ADDRESS_V4)
            // The /24 and /120 prefixes cover both the VPN and the DNS address; only the DNS
            // address and the server hosts are routed, so other traffic bypasses the VPN.
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName(VPN_ADDRESS_V4), 24)
                .addDnsServer(dnsAddressV4)
                .addRoute(dnsAddressV4, 32)
            if (isIpv6) {
                val dnsAddressV6 = InetAddress.getByName(DNS_ADDRESS_V6)
                builder.addAddress(InetAddress.getByName(VPN_ADDRESS_V6), 120)
                    .addDnsServer(dnsAddressV6)
                    .addRoute(dnsAddressV6, 128)
            }
            val routeAdder = RouteAdder(isIpv6, this, builder, isIpv4)
            // The platform takes no route for a loopback address
            serverConfig.upstreamAddresses.forEach { upstream ->
                upstream.resolver.peekAddresses()?.let { addresses -> routeAdder(addresses.filterNot { it.isLoopbackAddress }.toTypedArray()) }
            }
            // establish returns null when the app is not prepared for VPN or was revoked, and
            // connect then stops the service.
            builder.establish()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Node mode: answers the DNS queries sent to 127.0.0.1:[LOCAL_DNS_PORT] through the server,
     * with the first request type of its first address.
     */
    private fun openLocalResolver(serverInformation: ServerEntry<*>): DatagramSocket? {
        // An empty server list or request type map makes first throw here, before any socket is
        // opened.
        val server = serverInformation.servers.first()
        val format = server.requestTypes.entries.first()
        val client = ServerConfiguration.createSimpleServerConfig(server.address, format.key, format.value)
        val socket = try {
            // If binding fails, for instance because the port is in use, null goes back and
            // connect stops the service.
            DatagramSocket(LOCAL_DNS_PORT, InetAddress.getLoopbackAddress())
        } catch (e: SocketException) {
            return null
        }
        scope.launch(Dispatchers.IO) {
            // One buffer is reused for every receive.
            val buffer = ByteArray(MAX_PACKET_SIZE)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: IOException) {
                    break
                }
                val sender = packet.socketAddress
                val query = try {
                    // Only packet.length bytes are copied, so the next receive into the shared
                    // buffer cannot change this query; malformed messages are dropped without
                    // answer.
                    DnsMessage(packet.data.copyOf(packet.length))
                } catch (e: IOException) {
                    continue
                }
                // Each query is answered in its own child coroutine on the IO dispatcher, so a
                // slow server does not hold up further receives.
                launch {
                    val answer = try {
                        client.query(query)
                    } catch (e: Exception) {
                        null
                    } ?: query.getResponseBuilder(DnsMessage.RESPONSE_CODE.SERVER_FAIL).build()
                    val bytes = answer.toArray()
                    try {
                        // Send errors, for instance after the socket was closed, are ignored.
                        socket.send(DatagramPacket(bytes, bytes.size, sender))
                    } catch (e: IOException) {
                    }
                }
            }
        }
        return socket
    }

    /** Closes the tunnel or the local DNS port; the service keeps running. */
    @Synchronized
    private fun disconnect() {
        // The runner is stopped before the descriptor is closed, and the fields are cleared so
        // onAddressesResolved can connect again.
        tunnelRunner?.stop()
        tunnelRunner = null
        currentTrafficStats = null
        // Closing the node-mode socket makes its pending receive throw, which ends the receive
        // loop.
        try {
            (vpnInterface as? Closeable)?.close()
        } catch (e: IOException) {
        }
        vpnInterface = null
    }

    /** Drops the server's resolved addresses and the cached answers. */
    private fun clearDnsCache() {
        if (this::serverConfig.isInitialized) {
            // Each upstream resolver is reset, then all cached answers are removed through
            // clearCachedResponses.
            serverConfig.upstreamAddresses.forEach { it.resolver.reset() }
        }
        clearCachedResponses(app.cache.responses())
    }

    /** The VPN follows the device's default network. */
    private fun refreshNetwork() {
        setUnderlyingNetworks(null)
    }

    private fun tearDown() {
        // Guarded by destroyed, so stopService followed by onDestroy tears down once.
        if (destroyed) return
        destroyed = true
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
        if (this::serverConfig.isInitialized) {
            // Resolver callbacks are cleared so late resolutions do not reach this service.
            serverConfig.upstreamAddresses.forEach { it.resolver.clearCallbacks() }
        }
        disconnect()
        paused = false
        // Sent even when no tunnel was open.
        sendLocalBroadcast(ACTION_VPN_INACTIVE)
    }

    private fun stopService() {
        // tearDown runs first, so unregistering and the INACTIVE broadcast happen before the
        // service leaves the foreground.
        tearDown()
        stopForeground(true)
        stopSelf()
    }

    private fun sendLocalBroadcast(action: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
    }

    private fun buildNotification(text: String): Notification {
        // Channels exist from Android O on; creating the same id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the text of the foreground notification in place.
     */
    private fun updateNotification(text: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        /** The traffic of the running tunnel; null while there is none. */
        var currentTrafficStats: TrafficStats? = null

        /**
         * Static and volatile so isPaused sees pause and resume from any thread; it outlives the
         * instance, and tearDown resets it.
         */
        @Volatile
        private var paused = false

        /**
         * Sent only through LocalBroadcastManager, so only receivers inside this app get them.
         */
        const val ACTION_VPN_ACTIVE = "com.renritix.VPN_ACTIVE"
        const val ACTION_VPN_INACTIVE = "com.renritix.VPN_INACTIVE"
        const val ACTION_VPN_PAUSED = "com.renritix.VPN_PAUSED"
        const val ACTION_VPN_RESUME = "com.renritix.VPN_RESUME"

        /** Node mode answers DNS on this port of 127.0.0.1. */
        const val LOCAL_DNS_PORT = 1053

        /**
         * Holds the VpnAction name that onStartCommand parses with valueOf.
         */
        private const val EXTRA_COMMAND = "command"
        private const val NOTIFICATION_CHANNEL_ID = "dns_vpn"
        private const val NOTIFICATION_ID = 11
        /**
         * Large enough for any UDP payload a 16-bit length allows.
         */
        private const val MAX_PACKET_SIZE = 65535

        /** The VPN's own address is .1, the DNS address it advertises .2. */
        private const val VPN_ADDRESS_V4 = "10.222.111.1"
        private const val DNS_ADDRESS_V4 = "10.222.111.2"
        private const val VPN_ADDRESS_V6 = "fd00:222:111::1"
        private const val DNS_ADDRESS_V6 = "fd00:222:111::2"

        fun isPaused(): Boolean = paused

        /** Sends [command] to the service; [extras] go along in the intent. */
        fun sendCommand(context: Context, command: VpnAction, extras: Bundle? = null) {
            // Commands travel by name; startService delivers them to onStartCommand, creating the
            // service first if it is not running.
            val intent = Intent(context, DnsVpnService::class.java).putExtra(EXTRA_COMMAND, command.name)
            extras?.let { intent.putExtras(it) }
            context.startService(intent)
        }
    }
}
