package com.renritix.sdns.vpn.vpnservice

import command.ServiceCommand
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.prefs2.AppPreferences
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.vpn.vpnservice.AdVpnHost.Companion.addressOf
import com.renritix.sdns.vpn.vpnservice.AdVpnHost.Companion.answerOf
import com.renritix.sdns.vpn.vpnservice.AdVpnHost.Companion.packet
import com.renritix.sdns.vpn.vpnservice.AdVpnHost.Companion.query
import config.ConfigFile
import config.ConfigWriter
import model.DnsType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.DnsMessage.RESPONSE_CODE
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.dns.PlainDnsServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
class AdVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AdVpnHost(app)
    private val statuses = mutableListOf<Int>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            statuses.add(intent.getIntExtra("VPN_STATUS", -1))
        }
    }

    @Before
    fun listen() {
        // Records every status the service broadcasts, in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("org.jak_linux.dns66.VPN_UPDATE_STATUS"))
    }

    @After
    fun stop() {
        // Resets the service and tun shadows even when a test fails midway.
        host.stop()
    }

    /** Writes the DNS config as the Dashboard's applyDnsConfig does, one entry per address. */
    private fun useServers(vararg addresses: String) {
        val config = ConfigFile()
        config.ruleSet.enabled = true
        for (address in addresses) config.ruleSet.entries.add(ConfigFile.ConfigEntry().apply { value = address })
        ConfigWriter.writeConfig(app, config)
    }

    private fun command(command: ServiceCommand) = Intent(app, AdVpnService::class.java).putExtra("COMMAND", command.ordinal)

    @Test
    fun startAnswersQueriesThroughTheServerAndStopEndsTheVpn() {
        PlainDnsServer("127.0.0.2", mapOf("example.test" to "10.0.0.7")).use {
            useServers("127.0.0.2")
            host.deliver(command(ServiceCommand.START))
            // Start reports 0 and then 1 once the VPN runs.
            assertEquals(listOf(0, 1), statuses)
            assertNotNull(shadowOf(host.service).lastForegroundNotification)
            val device = ShadowTunBuilder.lastDevice!!
            // The tun advertises only the VPN's own DNS address, never the real server's.
            assertEquals(listOf(InetAddress.getByName("10.111.222.2")), device.dnsServers)

            device.write(packet("10.111.222.2", query("example.test", 7)))
            val answer = answerOf(device.read()!!)
            // The reply keeps the query's id.
            assertEquals(7, answer.id)
            assertEquals("10.0.0.7", addressOf(answer))
            device.write(packet("10.111.222.2", query("elsewhere.test", 8)))
            // A name the server does not know comes back as NXDOMAIN.
            assertEquals(RESPONSE_CODE.NX_DOMAIN, answerOf(device.read()!!).responseCode)

            host.deliver(command(ServiceCommand.STOP))
            assertEquals(listOf(0, 1, 6), statuses)
            assertEquals(6, AdVpnService.vpnStatus)
            assertNull(host.service)
        }
    }

    @Test
    fun packetsThatAreNoDnsQueryGetNoAnswer() {
        PlainDnsServer("127.0.0.2", mapOf("example.test" to "10.0.0.7")).use { server ->
            useServers("127.0.0.2")
            host.deliver(command(ServiceCommand.START))
            val device = ShadowTunBuilder.lastDevice!!
            // TCP, another port, a payload that is no DNS message, and a message already flagged
            // as a response are all dropped.
            device.write(packet("10.111.222.2", query("example.test", 1), protocol = 6))
            device.write(packet("10.111.222.2", query("example.test", 2), port = 80))
            device.write(packet("10.111.222.2", byteArrayOf(1, 2, 3, 4, 5)))
            device.write(packet("10.111.222.2", DnsMessage(query("example.test", 3)).asBuilder().setQrFlag(true).build().toArray()))
            device.write(packet("10.111.222.2", query("example.test", 4)))
            // Had any earlier packet been answered, its reply would be read first and its id would
            // differ.
            assertEquals(4, answerOf(device.read()!!).id)
            // Only the valid query reached the server.
            assertEquals(1, server.queries.size)
        }
    }

    @Test
    fun silentServerGetsServfail() {
        // A bound socket that never answers; the read waits up to 10000 for the SERVFAIL sent when
        // the service gives up.
        DatagramSocket(InetSocketAddress("127.0.0.3", 53)).use {
            useServers("127.0.0.3")
            host.deliver(command(ServiceCommand.START))
            ShadowTunBuilder.lastDevice!!.write(packet("10.111.222.2", query("example.test", 9)))
            val answer = answerOf(ShadowTunBuilder.lastDevice!!.read(10000)!!)
            assertEquals(9, answer.id)
            assertEquals(RESPONSE_CODE.SERVER_FAIL, answer.responseCode)
        }
    }

    @Test
    fun startWithoutAServerStopsAgain() {
        // An empty address leaves no server, so the service stops itself before building a tun: 0
        // then 6.
        useServers("")
        host.deliver(command(ServiceCommand.START))
        assertEquals(listOf(0, 6), statuses)
        assertNull(host.service)
        assertNull(ShadowTunBuilder.lastDevice)
    }

    @Test
    fun bootStartsTheVpnOnlyAfterAPlainDnsConnection() {
        val preferences = AppPreferences(app)
        // The START sent to AdVpnService on boot, or null if none was sent.
        fun boot(): Intent? {
            BootComplete().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            return generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == AdVpnService::class.java.name }
        }
        // A DoH connection never starts the plain DNS VPN on boot, nor does a plain one with start
        // on reboot off.
        preferences.setConnectedServerType(DnsType.Doh.name)
        assertNull(boot())
        preferences.setConnectedServerType(DnsType.Public.name)
        preferences.setStartOnReboot(false)
        assertNull(boot())
        preferences.setStartOnReboot(true)
        val start = boot()!!
        assertEquals(ServiceCommand.START.ordinal, start.getIntExtra("COMMAND", -1))

        // The config only has to exist when the START is delivered, not when boot sends it.
        useServers("127.0.0.2")
        host.deliver(start)
        assertEquals(1, AdVpnService.vpnStatus)
    }
}
