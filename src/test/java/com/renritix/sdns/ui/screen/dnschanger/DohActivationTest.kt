package com.renritix.sdns.ui.screen.dnschanger

import android.app.Activity
import com.renritix.runningService
import com.renritix.waitFor
import com.renritix.waitUntil
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs2.AppPreferences
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.service.DnsVpnHost
import com.renritix.service.DnsVpnService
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.doh.DohServer
import stubs.vpn.ShadowTunBuilder
import stubs.vpn.ShadowTunOs
import stubs.vpn.ShadowTunVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowTunBuilder::class, ShadowTunOs::class, ShadowTunVpnService::class])
class DohActivationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = DnsVpnHost(app)
    private val doh = DohServer("127.0.0.9", mapOf("example.com" to "1.2.3.4"))
    /** A DoH server as the speed test leaves it: pinged, its host resolved. */
    private val server = DnsServer("Doh_127.0.0.9/dns-query", "RenriDoH", hostName = "127.0.0.9/dns-query", addressV4 = "127.0.0.9", speed = 3.0, type = DnsType.Doh.name)

    @After
    fun tearDown() {
        host.close()
        doh.close()
    }

    @Test
    fun serverInformationActivatesThenDeactivatesADohServer() {
        val intent = Intent(app, ServerInformationActivity::class.java).putExtra("star_info", server)
        fun activate() = Robolectric.buildActivity(ServerInformationActivity::class.java, intent).setup()
            .also { it.get().findViewById<View>(R.id.btnActive).performClick() }
        // A consent intent from prepare makes the screen ask; answerConsent supplies the answer.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // The refused attempt is torn down; a fresh screen must ask again, since prepare still
        // returns the intent.
        answerConsent(activate(), Activity.RESULT_CANCELED).pause().stop().destroy()
        val screen = answerConsent(activate(), Activity.RESULT_OK).get()
        // Runs the start the screen requested; nothing connects until it does.
        host.runNextStart()
        waitUntil { shows(screen, app.getString(R.string.active_slot_successfully)) }
        // Exactly one activation, from the accepted attempt only.
        assertEquals(listOf("VPN_ACTIVE"), host.broadcasts.toList())
        waitUntil { AppPreferences(app).getActiveServer().key == server.key }
        assertEquals("1.2.3.4", host.query("example.com").answerSection.single().payload.toString())

        // Mark the service running so the reopened screen offers Deactivate.
        runningService(app, DnsVpnService::class.java)
        val again = Robolectric.buildActivity(ServerInformationActivity::class.java, intent).setup().get()
        val button = again.findViewById<Button>(R.id.btnActive)
        waitUntil { button.text == app.getString(R.string.deactivate) }
        button.performClick()
        host.runNextStart()
        waitUntil { shows(again, app.getString(R.string.deactivate_slot_successfully)) }
        assertEquals(listOf("VPN_ACTIVE", "VPN_INACTIVE"), host.broadcasts.toList())
    }

    @Test
    fun speedTestRowTapConnectsADohServer() {
        // The speed screen lists its servers from the database.
        runBlocking { DatabaseManager.getDatabase(app).dnsServerDao().insertAll(arrayListOf(server)) }
        fun tapRow() = Robolectric.buildActivity(ServerSpeedActivity::class.java).setup().also {
            val list = it.get().findViewById<RecyclerView>(R.id.rvServerSpeed)
            // Lay out on every poll: the row appears only once the adapter has data and the list
            // is measured and placed.
            waitUntil {
                list.measure(0, 0)
                list.layout(0, 0, 1000, 2000)
                list.childCount == 1
            }
            list.getChildAt(0).performClick()
        }
        ShadowVpnService.setPrepareResult(Intent("consent"))
        answerConsent(tapRow(), Activity.RESULT_CANCELED).pause().stop().destroy()
        val screen = answerConsent(tapRow(), Activity.RESULT_OK).get()
        host.runNextStart()
        waitUntil { shows(screen, app.getString(R.string.active_slot_successfully)) }
        assertEquals(listOf("VPN_ACTIVE"), host.broadcasts.toList())
        // The connection is recorded with the Doh type.
        assertEquals(DnsType.Doh.name, AppPreferences(app).getConnectedServerType())
    }

    /**
     * The screen opens the VPN consent dialog, which pauses it until the user answers [result] (a
     * refusal is asked again on the next try; consent is kept by the system).
     */
    private fun <T : Activity> answerConsent(screen: ActivityController<T>, result: Int): ActivityController<T> {
        val consent = waitFor { shadowOf(screen.get()).nextStartedActivityForResult }
        // These screens ask with request code 1234, unlike the dashboard's 1.
        assertEquals(1234, consent.requestCode)
        screen.pause()
        // Only on consent does prepare stop returning an intent, as the system keeps consent once
        // given.
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(screen.get()).receiveResult(consent.intent, result, null)
        return screen.resume()
    }

    private fun shows(activity: Activity, text: String): Boolean {
        // Depth-first search of the whole window for a TextView with exactly this text.
        fun find(view: View): Boolean = (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
        return find(activity.window.decorView)
    }
}
