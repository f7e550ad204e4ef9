package com.renritix.sdns.ui.screen.dnschanger

import com.renritix.useApi
import com.renritix.resetAppState
import command.ServiceCommand
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs2.AppPreferences
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnHost
import com.renritix.sdns.vpn.vpnservice.AdVpnHost.Companion.resolve
import com.renritix.waitUntil
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import dashboard.DashboardViewModel
import kotlinx.coroutines.runBlocking
import model.DnsType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.dns.PlainDnsServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService
import java.net.InetAddress

/** Switching the plain DNS VPN to another UDP server, or restarting it, from the DNS changer screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
class UdpServerSwitchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AdVpnHost(app)
    private val first = DnsServer("a", "Server A", "", "a.test", "127.0.0.2", speed = 5.0, type = DnsType.Public.name)
    private val second = DnsServer("b", "Server B", "", "b.test", "127.0.0.3", speed = 6.0, type = DnsType.DnsFlex.name)
    /**
     * One stub server per stored DnsServer address, each knowing only its own name, so which name
     * resolves shows which server the VPN forwards to.
     */
    private val servers = listOf(
        PlainDnsServer("127.0.0.2", mapOf("a.test" to "10.0.0.7")),
        PlainDnsServer("127.0.0.3", mapOf("b.test" to "10.0.0.8"))
    )

    /** Connected to the first server, as after a Dashboard power tap. */
    @Before
    fun connect() {
        resetAppState()
        runBlocking { DatabaseManager.getDatabase(app).dnsServerDao().insertAll(arrayListOf(first, second)) }
        AppPreferences(app).setActiveServer(first)
        useApi(app, "http://127.0.0.1:9/")
        // A null prepare result means VpnService.prepare reports the VPN as already allowed, so no
        // consent screen stands between the start and the tun.
        ShadowVpnService.setPrepareResult(null)
        DashboardViewModel(app).applyDnsConfig(true)
        // The START is handed to the service directly; the queue of sent intents stays for the
        // commands the tests themselves trigger.
        host.deliver(Intent(app, AdVpnService::class.java).putExtra("COMMAND", ServiceCommand.START.ordinal))
        // Proves the VPN forwards to the first server before any switch is tried.
        assertEquals("10.0.0.7", resolve("a.test"))
    }

    @After
    fun tearDown() {
        // Stops the service and resets the tun shadows before the stub servers close.
        host.stop()
        servers.forEach { it.close() }
        resetAppState()
    }

    /** The stop and the start that a switch sends, handed to the service in turn. */
    private fun restart() {
        // A switch must send STOP before START; delivering them out of order fails here.
        assertEquals(ServiceCommand.STOP.ordinal, host.deliverNext().getIntExtra("COMMAND", -1))
        assertEquals(ServiceCommand.START.ordinal, host.deliverNext().getIntExtra("COMMAND", -1))
        // 1 is the status broadcast once the VPN runs, 6 the one after it stops.
        assertEquals(1, AdVpnService.vpnStatus)
    }

    private fun serverInformation(server: DnsServer) = Robolectric.buildActivity(
        ServerInformationActivity::class.java,
        Intent(app, ServerInformationActivity::class.java).putExtra("star_info", server)
    ).setup()

    @Test
    fun serverInformationActivatesAnotherServerThenDeactivatesIt() {
        val activate = serverInformation(second)
        // The button acts on the loaded status, which arrives after setup, so the click waits for
        // it.
        waitUntil { activate.get().server?.status == app.getString(R.string.not_active) }
        activate.get().findViewById<View>(R.id.btnActive).performClick()
        restart()
        assertEquals("10.0.0.8", resolve("b.test"))
        waitUntil { shadowOf(activate.get()).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
        // The first screen is torn down before a second one for the same server is opened.
        activate.pause().stop().destroy()

        val deactivate = serverInformation(second)
        waitUntil { deactivate.get().server?.status == app.getString(R.string.active) }
        deactivate.get().findViewById<View>(R.id.btnActive).performClick()
        // Deactivating sends only a STOP, with no START after it.
        assertEquals(ServiceCommand.STOP.ordinal, host.deliverNext().getIntExtra("COMMAND", -1))
        assertEquals(6, AdVpnService.vpnStatus)
        waitUntil { shadowOf(deactivate.get()).peekNextStartedActivity()?.component?.className == DashboardActivity::class.java.name }
        assertEquals(false, AppPreferences(app).isDnsConnected())
    }

    @Test
    fun speedListTapConnectsToTheTappedServer() {
        val speed = Robolectric.buildActivity(ServerSpeedActivity::class.java).setup().get()
        val list = speed.findViewById<RecyclerView>(R.id.rvServerSpeed)
        // The rows fill in after setup; two rows, one per stored server.
        waitUntil { list.childCount == 2 }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvServerName).text == "Server B" }.performClick()
        restart()
        assertEquals("10.0.0.8", resolve("b.test"))
    }

    @Test
    fun dnsChangerIpv6SwitchRestartsTheVpnWithIpv6() {
        val changer = Robolectric.buildActivity(DnsChangerActivity::class.java).setup().get()
        // Runs the work posted during setup, so the switch holds its initial state before it is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        changer.findViewById<View>(R.id.switchEnableIpv6).performClick()
        restart()
        // After the restart, the tun lists the IPv6 DNS address next to the IPv4 one.
        assertTrue(InetAddress.getByName("fd00:111:222::2") in ShadowTunBuilder.lastDevice!!.dnsServers)
        assertEquals("10.0.0.7", resolve("a.test", via = "fd00:111:222::2"))
    }
}
