package com.renritix.sdns.vpn.vpnservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prefs2.AppPreferences
import app.tunnel.DnsPacketProxy
import app.tunnel.ProxyBase
import app.tunnel.TrafficStats
import app.tunnel.TunnelRunner
import app.tunnel.UdpDnsUpstream
import com.renritix.R
import command.ServiceCommand
import dnstunnelproxy.AddressRegistry
import model.DnsType
import settings.ConfigStore
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Plain DNS VPN: the device's DNS queries go over UDP to the servers of the DNS config. The VPN
 * advertises one private DNS address per server and routes only those into the tunnel.
 */
class AdVpnService : VpnService() {

    /**
     * Kept across starts, so a START without this extra keeps the last tap action.
     */
    private var notificationIntent: PendingIntent? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tunnelRunner: TunnelRunner? = null

    private val socketProtector = ProxyBase.SocketProtector.of(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart by the system delivers a null intent, which counts as START.
        val command = intent?.getIntExtra("COMMAND", ServiceCommand.START.ordinal) ?: ServiceCommand.START.ordinal
        if (ServiceCommand.values()[command] == ServiceCommand.STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        @Suppress("DEPRECATION")
        intent?.getParcelableExtra<PendingIntent>("NOTIFICATION_INTENT")?.let { notificationIntent = it }
        startVpn()
        return START_STICKY
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        closeTunnel()
        // This skips a second "stopped" broadcast when stopVpn already sent one.
        if (vpnStatus != 6) updateStatus(6)
        super.onDestroy()
    }

    /** A START while running starts over with the config as it is now. */
    private fun startVpn() {
        // Any running tunnel is torn down first, so two tunnels never run at once.
        closeTunnel()
        updateStatus(0)
        // This goes before the config is loaded and the tunnel is built, so the foreground promise
        // made by startForegroundService is kept even when startup fails.
        startForeground(NOTIFICATION_ID, buildNotification())

        val config = ConfigStore.load(this)
        val servers = config.ruleSet.entries.filter { it.value.isNotBlank() }.mapNotNull { entry ->
            try {
                InetAddress.getByName(entry.value.trim())
            } catch (e: Exception) {
                null
            }
        }.distinct()

        val destinations = HashMap<InetAddress, AddressRegistry>()
        val vpn = try {
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName(IPV4_PREFIX + 1), 24)
            if (config.ipv6Enabled) builder.addAddress(InetAddress.getByName(IPV6_PREFIX + 1), 120)
            notificationIntent?.let { builder.setConfigureIntent(it) }
            servers.forEachIndexed { index, server ->
                val fakeServers = mutableListOf(InetAddress.getByName(IPV4_PREFIX + (index + 2)))
                if (config.ipv6Enabled) fakeServers.add(InetAddress.getByName(IPV6_PREFIX + Integer.toHexString(index + 2)))
                for (fakeServer in fakeServers) {
                    builder.addDnsServer(fakeServer)
                    builder.addRoute(fakeServer, if (fakeServer is Inet4Address) 32 else 128)
                    destinations[fakeServer] = AddressRegistry(server, 53)
                }
            }
            // With no usable server no tunnel is built. establish also returns null when the VPN
            // is not prepared.
            if (servers.isEmpty()) null else builder.establish()
        } catch (e: Exception) {
            // A failing address or builder call ends in the same stop path as no servers.
            null
        }
        if (vpn == null) {
            stopVpn()
            return
        }

        val runner = TunnelRunner(DnsPacketProxy(UdpDnsUpstream(), destinations), TrafficStats(), socketProtector, null, null)
        // The callback may run off the main thread, so the stop is posted there. The identity
        // check ignores errors from a runner that a later start already replaced.
        runner.addErrorCallback {
            Handler(Looper.getMainLooper()).post { if (tunnelRunner === runner) stopVpn() }
        }
        // These are stored before run, so a stop can reach this runner and descriptor.
        vpnInterface = vpn
        tunnelRunner = runner
        // The one tunnel descriptor serves as both packet input and output.
        runner.run(vpn, vpn)
        updateStatus(1)
    }

    private fun stopVpn() {
        // The order is: close the tunnel, broadcast "stopped", drop the notification, then end the
        // service.
        closeTunnel()
        updateStatus(6)
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    private fun closeTunnel() {
        // The runner is stopped before its descriptor is closed. Clearing both fields makes
        // repeated calls no-ops.
        tunnelRunner?.stop()
        tunnelRunner = null
        try {
            vpnInterface?.close()
        } catch (e: IOException) {
        }
        vpnInterface = null
    }

    private fun updateStatus(status: Int) {
        // Kept in a static field so screens can read the state without waiting for a broadcast.
        vpnStatus = status
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(VPN_UPDATE_STATUS_INTENT).putExtra("VPN_STATUS", status))
    }

    private fun buildNotification(): Notification {
        // Channels exist only from Android O. Creating an existing channel again does not reset
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.connected))
            .setContentIntent(notificationIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        /** 0 starting, 1 running, 6 stopped. */
        @JvmField
        var vpnStatus: Int = 6

        /**
         * Status receivers must register for this exact action.
         */
        private const val VPN_UPDATE_STATUS_INTENT = "org.jak_linux.dns66.VPN_UPDATE_STATUS"
        private const val NOTIFICATION_CHANNEL_ID = "ad_vpn"
        /**
         * Must not be 0, because startForeground rejects id 0.
         */
        private const val NOTIFICATION_ID = 10

        /** The VPN's own address is .1; the servers' stand-in addresses follow from .2. */
        private const val IPV4_PREFIX = "10.111.222."
        private const val IPV6_PREFIX = "fd00:111:222::"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, AdVpnService::class.java)
                .putExtra("COMMAND", ServiceCommand.START.ordinal)
            // From O on, a background start needs startForegroundService, and startVpn then calls
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Starts the VPN after a reboot when start-on-reboot is on and the last connection was plain DNS. */
        @JvmStatic
        fun onBootCompleted(context: Context) {
            val preferences = AppPreferences(context)
            // Only a last connection of type Public restarts this service.
            if (preferences.isStartOnReboot() && preferences.getConnectedServerType() == DnsType.Public.name) {
                start(context)
            }
        }
    }
}
