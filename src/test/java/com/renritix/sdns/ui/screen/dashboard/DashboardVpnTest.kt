package com.renritix.sdns.ui.screen.dashboard

import com.renritix.useApi
import com.renritix.resetAppState
import command.ServiceCommand
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.prefs2.AppPreferences
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.vpn.vpnservice.AdVpnHost
import com.renritix.pauseAndResume
import com.renritix.texts
import com.renritix.waitUntil
import kotlinx.coroutines.runBlocking
import model.DnsType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.dns.PlainDnsServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
class DashboardVpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AdVpnHost(app)

    @After
    fun tearDown() {
        host.stop()
        resetAppState()
    }

    @Test
    fun powerTapConnectsToTheUdpServerAndTapAgainDisconnects() {
        resetAppState()
        val server = DnsServer("p1", "Stand-in DNS", "", "dns.test", "127.0.0.2", speed = 5.0, type = DnsType.Public.name)
        // A user who went through Splash and Info.
        AppPreferences(app).apply {
            setActiveServer(server)
            setGetStarted(true)
            setNotificationSettingShow(true)
        }
        // An unreachable API, so the first tap cannot fetch a server list.
        useApi(app, "http://127.0.0.1:9/")

        PlainDnsServer("127.0.0.2", mapOf("example.test" to "10.0.0.7")).use {
            val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().pauseAndResume().get()
            val status = dashboard.findViewById<TextView>(R.id.tvStatus)
            val power = dashboard.findViewById<View>(R.id.ivPower)
            // No server stored and the API down: the tap ends in the error state.
            power.performClick()
            val error = dashboard.getString(R.string.error_msg)
            waitUntil { texts(dashboard.window.decorView, com.google.android.material.R.id.snackbar_text).contains(error) }
            // Stored only now, so the next tap finds a server without the API.
            runBlocking { DatabaseManager.getDatabase(app).dnsServerDao().insert(server) }

            // A non-null prepare intent means consent is needed; the dashboard asks with request
            // code 1.
            ShadowVpnService.setPrepareResult(Intent("consent"))
            power.performClick()
            waitUntil { shadowOf(dashboard).peekNextStartedActivityForResult() != null }
            val consent = shadowOf(dashboard).nextStartedActivityForResult
            assertEquals(1, consent.requestCode)
            // Refusing consent ends in this toast and no connection.
            shadowOf(dashboard).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
            assertEquals(dashboard.getString(R.string.could_not_configure_vpn_service), ShadowToast.getTextOfLatestToast())

            ShadowVpnService.setPrepareResult(null)
            power.performClick()
            // Hand the start to the VPN host; without it the status never changes.
            host.deliverNext()
            val name = dashboard.findViewById<TextView>(R.id.tvCurrentServer)
            val detail = dashboard.findViewById<TextView>(R.id.tvServerDetail)
            waitUntil { name.text.contains("Stand-in DNS") }
            assertEquals(dashboard.getString(R.string.connected), status.text.toString())
            assertEquals(dashboard.getString(R.string.detail, "127.0.0.2"), detail.text.toString())

            // A second tap while connected sends STOP and hides the server name again.
            power.performClick()
            assertEquals(ServiceCommand.STOP.ordinal, host.deliverNext().getIntExtra("COMMAND", -1))
            waitUntil { status.text.toString() == dashboard.getString(R.string.not_connect) }
            assertEquals(View.INVISIBLE, name.visibility)
        }
    }
}
