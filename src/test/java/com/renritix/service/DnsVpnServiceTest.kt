package com.renritix.service

import android.app.Activity
import com.renritix.waitUntil
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import action.VpnAction
import app.prefs2.AppPreferences
import app.upstream.ServerAddress
import app.upstream.ServerEntry
import com.renritix.R
import com.renritix.activity.BackgroundVpnConfigureActivity
import com.renritix.preferenceStore
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import config.ServerConfig
import dashboard.DashboardViewModel
import dnstunnelproxy.ServerFeatures
import dnstunnelproxy.SupportLevel
import https.HttpsUpstreamAddress
import https.RequestType
import https.ResponseType
import i3.AddressCreator
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import model.DnsType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.record.Record
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.doh.DohServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
class DnsVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own host and its init runs
     * again.
     */
    private val host = DnsVpnHost(app)
    private var doh: DohServer? = null

    @After
    fun tearDown() {
        host.close()
        doh?.close()
    }

    @Test
    fun encryptionSwitchAndPowerTapConnectThroughDohThenPauseResumeAndStop() {
        // Names missing from this map are answered with NX_DOMAIN, as the other.test query below
        // expects.
        doh = DohServer("127.0.0.9", mapOf("example.com" to "1.2.3.4", "site.test" to "10.0.0.9"))
        val public = DnsServer("127.0.0.2_Public", "PublicOne", addressV4 = "127.0.0.2", speed = 5.0, type = DnsType.Public.name)
        val flex = DnsServer("Doh_127.0.0.9/dns-query", "dnsflex-doh", hostName = "127.0.0.9/dns-query", type = DnsType.Doh.name)
        runBlocking { DatabaseManager.getDatabase(app).dnsServerDao().insertAll(arrayListOf(public, flex)) }
        AppPreferences(app).setActiveServer(public)

        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val status = dashboard.findViewById<TextView>(R.id.tvStatus)
        // The encryption switch moves the active server from the Public entry to the Doh one. The
        // wait confirms the move before the power tap.
        dashboard.findViewById<View>(R.id.switchStartOnBoot).performClick()
        waitUntil { AppPreferences(app).getActiveServer().name == "dnsflex-doh" }
        dashboard.findViewById<View>(R.id.ivPower).performClick()
        host.runNextStart()
        waitUntil { "VPN_ACTIVE" in host.broadcasts }
        // The status text is updated on the main looper, so the looper is idled before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.connected), status.text.toString())
        // addServer probed the request types before the start
        assertTrue(doh!!.requests.toString(), doh!!.requests.any { it.startsWith("GET /dns-query?name=example.com") })
        assertEquals("10.0.0.9", host.query("site.test").answerSection.single().payload.toString())
        assertEquals(DnsMessage.RESPONSE_CODE.NX_DOMAIN, host.query("other.test").responseCode)

        // Kept to prove that resume builds a new tun rather than reusing this one.
        val tun = ShadowTunBuilder.lastDevice
        DnsVpnService.sendCommand(app, VpnAction.PAUSE_RESUME)
        host.runNextStart()
        waitUntil { "VPN_PAUSED" in host.broadcasts }
        assertTrue(DnsVpnService.isPaused())
        assertEquals(app.getString(R.string.not_connect), status.text.toString())
        DnsVpnService.sendCommand(app, VpnAction.PAUSE_RESUME)
        host.runNextStart()
        waitUntil { host.broadcasts.count { it == "VPN_ACTIVE" } == 2 }
        // A pause followed by a resume broadcasts RESUME and then ACTIVE again. This is the exact
        // order.
        assertEquals(listOf("VPN_ACTIVE", "VPN_PAUSED", "VPN_RESUME", "VPN_ACTIVE"), host.broadcasts.toList())
        assertFalse(DnsVpnService.isPaused())
        assertNotSame(tun, ShadowTunBuilder.lastDevice)
        assertEquals(app.getString(R.string.connected), status.text.toString())
        assertEquals("10.0.0.9", host.query("site.test").answerSection.single().payload.toString())

        dashboard.findViewById<View>(R.id.ivPower).performClick()
        // The stop tap reaches the service only once the main looper's clock has moved on, and
        // 1500 ms covers that wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        host.runNextStart()
        waitUntil { "VPN_INACTIVE" in host.broadcasts }
        assertEquals(app.getString(R.string.not_connect), status.text.toString())
    }

    @Test
    fun serverThatAnswersNoTypeGetsWirePostAndItsQueriesFailAfterBackgroundStart() {
        var probed: ServerEntry<*>? = null
        DashboardViewModel(app).addServer("test", "https://127.0.0.20/dns-query", "") { probed = it }
        waitUntil { probed != null }
        assertEquals(mapOf(RequestType.WIREFORMAT_POST to ResponseType.WIREFORMAT), probed!!.servers.single().requestTypes)
        preferenceStore(app).setServerInformation(probed!!)

        // A non-null prepare result means consent is missing, so the activity must ask for it
        // before the service can start.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        BackgroundVpnConfigureActivity.start(app)
        val activity = Robolectric.buildActivity(BackgroundVpnConfigureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("consent", consent.intent.action)
        // Approving the consent finishes the activity and starts the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
        host.runNextStart()
        waitUntil { "VPN_ACTIVE" in host.broadcasts }
        // Nothing answers at that address, so queries fail with SERVER_FAIL, yet the service keeps
        // running.
        assertEquals(DnsMessage.RESPONSE_CODE.SERVER_FAIL, host.query("example.com").responseCode)
        assertFalse(shadowOf(host.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun resolveRetriesOnlyTimeoutsAndUnknownHostsWithDoublingWaits() {
        doh = DohServer("127.0.0.1", mapOf("example.com" to "1.2.3.4"))
        // This host has no fixed addresses, so reaching it goes through AddressCreator.resolver,
        // which the test replaces below.
        storeServer("doh.resolver.example")
        val calls: MutableList<Long> = Collections.synchronizedList(mutableListOf())
        AddressCreator.resolver = { calls.add(System.currentTimeMillis()); throw SecurityException("denied") }
        app.startService(Intent(app, DnsVpnService::class.java))
        host.runNextStart()
        // A SecurityException is not retried. After a 1 s wait a retry would already have shown
        // up, so exactly one call is expected.
        Thread.sleep(1500)
        assertEquals(1, calls.size)

        calls.clear()
        // Two UnknownHostExceptions and then success give three calls and two waits between them.
        var failures = 2
        AddressCreator.resolver = {
            calls.add(System.currentTimeMillis())
            if (failures-- > 0) throw UnknownHostException(it) else arrayOf(InetAddress.getByName("127.0.0.1"))
        }
        // A start while running re-reads the stored server
        app.startService(Intent(app, DnsVpnService::class.java))
        host.runNextStart()
        waitUntil { "VPN_ACTIVE" in host.broadcasts }
        val waits = calls.zipWithNext { a, b -> b - a }
        // The waits double. For example, calls at 0, 1.2 s and 3.5 s give waits of 1200 and 2300
        // ms, and both pass.
        assertTrue("$waits", waits.size == 2 && waits[0] in 1000 until 2000 && waits[1] >= 2000)
        assertEquals("1.2.3.4", host.query("example.com").answerSection.single().payload.toString())
    }

    @Test
    fun nodeModeAnswersOnTheLocalDnsPortWithoutVpn() {
        doh = DohServer("127.0.0.1", mapOf("site.test" to "10.0.0.9"))
        storeServer("127.0.0.1")
        // With run_without_vpn set the service builds no tun and answers on LOCAL_DNS_PORT, which
        // is why lastDevice stays null.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("run_without_vpn", true).apply()
        app.startService(Intent(app, DnsVpnService::class.java))
        host.runNextStart()
        waitUntil { "VPN_ACTIVE" in host.broadcasts }
        assertNull(ShadowTunBuilder.lastDevice)
        DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            val query = DnsMessage.builder().setId(9).setQuestion(Question("site.test", Record.TYPE.A)).build().toArray()
            socket.send(DatagramPacket(query, query.size, InetAddress.getLoopbackAddress(), DnsVpnService.LOCAL_DNS_PORT))
            // 512 bytes is the plain UDP DNS message size, and copyOf trims the buffer to the
            // bytes actually received.
            val answer = DatagramPacket(ByteArray(512), 512)
            socket.receive(answer)
            assertEquals("10.0.0.9", DnsMessage(answer.data.copyOf(answer.length)).answerSection.single().payload.toString())
        }
    }

    @Test
    fun networkChangesAddTheUpstreamListenerOnce() {
        storeServer("127.0.0.1")
        app.startService(Intent(app, DnsVpnService::class.java))
        host.runNextStart()
        waitUntil { "VPN_ACTIVE" in host.broadcasts }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every callback is told three times that the network is available, yet the upstream
        // listener must be added only once.
        repeat(3) { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }
        // The private fields serverConfig and upstreamListeners are read by reflection, so
        // renaming either one breaks this test.
        val config = DnsVpnService::class.java.getDeclaredField("serverConfig").apply { isAccessible = true }.get(host.service!!.get())
        val listeners = ServerConfig::class.java.getDeclaredField("upstreamListeners").apply { isAccessible = true }.get(config)
        assertEquals(1, (listeners as List<*>).size)
    }

    private fun storeServer(host: String) = preferenceStore(app).setServerInformation(
        ServerEntry("test", ServerFeatures(SupportLevel.UNKNOWN, SupportLevel.UNKNOWN, SupportLevel.UNKNOWN, SupportLevel.UNKNOWN),
            listOf(ServerAddress(address = HttpsUpstreamAddress(host))))
    )
}
