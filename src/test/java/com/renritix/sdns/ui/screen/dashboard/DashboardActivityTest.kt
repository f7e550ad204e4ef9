package com.renritix.sdns.ui.screen.dashboard

import com.renritix.validatedNetwork
import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.renritix.resetAppState
import com.renritix.runningService
import com.renritix.store
import com.renritix.storedServers
import com.renritix.texts
import com.renritix.useApi
import com.renritix.waitFor
import app.prefs2.AppPreferences
import com.google.android.material.R as MaterialR
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.service.AlertReceiver
import com.renritix.sdns.service.NodeService
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.vpn.vpnservice.AdVpnHost
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import com.renritix.service.DnsVpnService
import command.ServiceCommand
import dashboard.DashboardViewModel
import java.util.concurrent.TimeUnit
import model.DnsType
import model.ServiceAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import settings.ConfigStore
import stubs.api.ServerListApi
import stubs.dns.PlainDnsServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class])
class DashboardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)
    private var api: ServerListApi? = null

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        api?.stop()
        // Some tests set the static AdVpnService.vpnStatus to 1; put back 6 so later tests do not
        // inherit it.
        AdVpnService.vpnStatus = 6
    }

    private fun connectNetwork() {
        validatedNetwork(app)
    }

    /**
     * takeIf turns false into null, so waitFor keeps polling until the condition holds.
     */
    private fun waitUntil(condition: () -> Boolean) = waitFor { condition().takeIf { it } }

    private fun snackbar(activity: DashboardActivity) = texts(activity.window.decorView, MaterialR.id.snackbar_text)

    /**
     * Drains every queued start up to the first null; this also empties the queue, so later checks
     * see only new starts.
     */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** One server of each type the switches pick from; the plain Public one is the saved server, as Splash leaves it. */
    private fun storeServers() {
        // Keys join the type and the name with an underscore; the host name defaults to the server
        // name.
        fun server(name: String, type: DnsType, v4: String = "", host: String = name) =
            DnsServer(key = "${type}_$name", name = name, addressV4 = v4, hostName = host, type = type.name)
        val public = server("PublicOne", DnsType.Public, "127.0.0.2")
        store(app, public, server("dnsflex-malware", DnsType.DnsFlex, "127.0.0.5"), server("SecureFamily", DnsType.Secure, "127.0.0.7"),
            server("dnsflex-doh", DnsType.Doh, host = "127.0.0.9/dns-query"), server("SecureDoH", DnsType.SecureDoh, host = "127.0.0.12/dns-query"))
        prefs.setActiveServer(public)
    }

    /** A later start: first-run steps done and the device token sent. */
    private fun dashboard(): DashboardActivity {
        prefs.setNotificationSettingShow(true)
        prefs.setFirstTimeSetData(true)
        prefs.setDeviceTokenSent(true)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    @Test
    fun firstRunShowsNotificationDialogSetsAlarmWritesConfigSendsTokenOnceAndStartsNode() {
        api = ServerListApi(ServerListApi.defaultLists()).start()
        useApi(app, api!!.url)
        // The token Dashboard sends is read from this preference file and key.
        app.getSharedPreferences("SECURE_DNS", Context.MODE_PRIVATE).edit().putString("deviceToken", "token-1").commit()
        storeServers()
        prefs.setGetStarted(true)
        // Taken before setup, as the lower bound for the alarm time.
        val before = System.currentTimeMillis()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val gif = dialog.findViewById<ImageView>(R.id.ivNotificationSetting)
        // The GIF loads in the background; wait for it before closing the dialog.
        waitUntil { gif.drawable is GifDrawable }
        dialog.findViewById<TextView>(R.id.tvOk).performClick()
        val settings = shadowOf(dashboard).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm is set three hours ahead: triggerAtMs minus 3 h must fall between before and
        // now.
        assertTrue(alarm.triggerAtMs - TimeUnit.HOURS.toMillis(3) in before..System.currentTimeMillis())
        assertEquals(AlertReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        // The written rule set holds only the active server's address.
        waitUntil { ConfigStore.load(app).ruleSet.entries.map { it.value } == listOf("127.0.0.2") }
        // Job id 1 must be pending after setup.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1))
        waitUntil { prefs.isDeviceTokenSent() }
        assertEquals(listOf("token-1"), api!!.tokens)
        assertTrue(startedServices().any { it.component?.className == NodeService::class.java.name && it.action == ServiceAction.START.name })

        // A second launch must neither show a new dialog nor send the token again.
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        // Give any background send time to run, then flush posted work before counting tokens
        // again.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("token-1"), api!!.tokens)
    }

    @Test
    fun protectionSwitchesSaveFlagsApplyTheModeServerAndReconnectTheRunningService() {
        connectNetwork()
        storeServers()
        val dashboard = dashboard()
        // Drop the starts from setup so later checks see only what the switches cause.
        startedServices()

        fun switchTo(id: Int, address: String) {
            dashboard.findViewById<Switch>(id).performClick()
            waitUntil { ConfigStore.load(app).ruleSet.entries.map { it.value } == listOf(address) }
        }
        // Parental control picks the Secure server; turning it off falls back to the saved Public
        // one; malware protection picks the DnsFlex server.
        switchTo(R.id.switchParentalControl, "127.0.0.7")
        assertEquals("SecureFamily", prefs.getActiveServer().name)
        switchTo(R.id.switchParentalControl, "127.0.0.2")
        switchTo(R.id.switchMalwareControl, "127.0.0.5")
        assertEquals(listOf(false, true), listOf(prefs.isParentalControl(), prefs.isMalwareProtect()))

        // prepare returning null means VPN consent is already given, so no consent screen opens.
        AdVpnService.vpnStatus = 1
        ShadowVpnService.setPrepareResult(null)
        dashboard.findViewById<Switch>(R.id.switchStartOnBoot).performClick()
        assertTrue(prefs.isEncrypt())
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // The running plain VPN is sent STOP before anything else starts.
        val stop = shadowOf(app).nextStartedService
        assertEquals(AdVpnService::class.java.name, stop.component?.className)
        assertEquals(ServiceCommand.STOP.ordinal, stop.getIntExtra("COMMAND", -1))
        // With malware protection on, encryption picks the DnsFlex DoH server.
        assertEquals("dnsflex-doh", prefs.getActiveServer().name)
        // The DoH service starts only after the main looper has run for 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    @Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
    fun encryptionOffWhileTheDohServiceRunsRestartsThePlainVpnOnTheModesUdpServer() {
        connectNetwork()
        storeServers()
        prefs.setActiveServer(storedServers(app).single { it.name == "dnsflex-malware" })
        DashboardViewModel(app).applyDnsConfig(true)
        waitUntil { ConfigStore.load(app).ruleSet.entries.map { it.value } == listOf("127.0.0.5") }
        // State as if the DoH service runs with parental control on: SecureDoH active and
        // DnsVpnService marked running.
        prefs.setParentalControl(true)
        prefs.setEncrypt(true)
        prefs.setActiveServer(storedServers(app).single { it.name == "SecureDoH" })
        runningService(app, DnsVpnService::class.java)
        ShadowVpnService.setPrepareResult(null)
        val dashboard = dashboard()
        startedServices()

        dashboard.findViewById<Switch>(R.id.switchStartOnBoot).performClick()
        // Turning encryption off first goes to the running DoH service.
        assertEquals(DnsVpnService::class.java.name, waitFor { shadowOf(app).nextStartedService }.component?.className)
        // The plain config now points at SecureFamily, the parental mode's UDP server.
        waitUntil { ConfigStore.load(app).ruleSet.entries.map { it.value } == listOf("127.0.0.7") }
        val host = AdVpnHost(app)
        PlainDnsServer("127.0.0.7", mapOf("kids.test" to "10.0.0.7")).use {
            assertEquals(ServiceCommand.START.ordinal, host.deliverNext().getIntExtra("COMMAND", -1))
            assertEquals("10.0.0.7", AdVpnHost.resolve("kids.test"))
        }
        host.stop()
        assertEquals("SecureFamily", prefs.getActiveServer().name)
    }

    @Test
    fun conflictingSwitchesAreRefusedAndNoNetworkShowsTheNetworkMessage() {
        // With parental control on, the malware switch is refused and stays off.
        prefs.setParentalControl(true)
        val dashboard = dashboard()
        val malware = dashboard.findViewById<Switch>(R.id.switchMalwareControl)
        malware.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(malware.isChecked)
        assertFalse(prefs.isMalwareProtect())
        assertTrue(snackbar(dashboard).contains(dashboard.getString(R.string.error_disble_parent_control)))

        // The reverse conflict: malware protection on blocks parental control.
        prefs.setParentalControl(false)
        prefs.setMalwareProtect(true)
        val second = dashboard()
        val parental = second.findViewById<Switch>(R.id.switchParentalControl)
        assertFalse(parental.isChecked)
        parental.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(parental.isChecked)
        assertFalse(prefs.isParentalControl())
        assertTrue(snackbar(second).contains(second.getString(R.string.error_disbale_malware_protect)))

        // No network was validated here, so the encrypt flag is saved but the network message
        // shows.
        second.findViewById<Switch>(R.id.switchStartOnBoot).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.isEncrypt())
        assertTrue(snackbar(second).contains(second.getString(R.string.network_error_msg)))
    }
}
