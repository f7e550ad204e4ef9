package com.renritix.sdns.ui.screen.dnschanger

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.renritix.pauseAndResume
import com.renritix.resetAppState
import com.renritix.store
import com.renritix.storedServers
import com.renritix.texts
import com.renritix.useApi
import com.renritix.waitFor
import app.prefs2.AppPreferences
import com.google.android.material.textfield.TextInputLayout
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.api.ServerListApi

@RunWith(RobolectricTestRunner::class)
class ServerScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Speeds set the speed-test order: flex 100, doh 200, public 300, custom 400.
     */
    private val public = DnsServer(key = "PublicOne_Public", name = "PublicOne", addressV4 = "127.0.0.2", type = "Public", speed = 300.0)
    private val flex = DnsServer(key = "dnsflex-malware_DnsFlex", name = "dnsflex-malware", addressV4 = "127.0.0.5", type = "DnsFlex", speed = 100.0)
    private val doh = DnsServer(key = "Doh_127.0.0.1/dns-query", name = "RenriDoH", hostName = "127.0.0.1/dns-query", type = "Doh", speed = 200.0)
    /**
     * Custom keys read "<host>_<address>_Custom"; customDoh has no speed.
     */
    private val customDoh = DnsServer(key = "127.0.0.9/dns-query_127.0.0.9_Custom", name = "MyDoH", hostName = "127.0.0.9/dns-query", addressV4 = "127.0.0.9", type = "CustomDoh")
    private val custom = DnsServer(key = "_127.0.0.3_Custom", name = "Mine", addressV4 = "127.0.0.3", type = "Custom", speed = 400.0)
    /**
     * Secure is fastest at 1.0, yet no tab and no speed list shows it.
     */
    private val secure = DnsServer(key = "Secure_SecureFamily", name = "SecureFamily", addressV4 = "127.0.0.7", type = "Secure", speed = 1.0)

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        // Restore the static vpnStatus that tests here set to 1.
        AdVpnService.vpnStatus = 6
        resetAppState()
    }

    @Test
    fun dnsChangerTabsListTheirServersShowTheCurrentOneAndOpenTheOtherScreens() {
        store(app, public, custom, flex, doh, customDoh, secure)
        AppPreferences(app).setActiveServer(public)
        AdVpnService.vpnStatus = 1
        val changer = Robolectric.buildActivity(DnsChangerActivity::class.java).setup().pauseAndResume().get()
        // Tab 0 holds Public and Custom servers, tab 1 DnsFlex, tab 2 Doh and CustomDoh.
        val tabs = (0..2).map { tab -> rows(changer, tab) }
        assertEquals(listOf(listOf("PublicOne", "Mine"), listOf("dnsflex-malware"), listOf("RenriDoH", "MyDoH")), tabs)
        assertEquals("Current server: PublicOne", changer.findViewById<TextView>(R.id.tvCurrentDnsServer).text.toString())

        // Row 1 of tab 2 is MyDoH; the tap passes it under "star_info".
        rowsView(changer, 2).getChildAt(1).performClick()
        val info = shadowOf(changer).nextStartedActivity
        assertEquals(ServerInformationActivity::class.java.name, info.component?.className)
        assertEquals(customDoh.key, info.getParcelableExtra<DnsServer>("star_info")?.key)
        changer.findViewById<View>(R.id.ivAddServer).performClick()
        // Add Server is told the tab on view, 2.
        assertEquals(2, shadowOf(changer).nextStartedActivity.getIntExtra("currentTab", 0))
        changer.findViewById<View>(R.id.ivSpeedtest).performClick()
        assertEquals(ServerSpeedActivity::class.java.name, shadowOf(changer).nextStartedActivity.component?.className)
    }

    @Test
    fun addServerValidatesClearsErrorsPingsAndSavesACustomServerShownInThePublicTab() {
        val add = Robolectric.buildActivity(AddServerActivity::class.java).setup().get()
        val save = add.findViewById<View>(R.id.btnSave)
        // An empty form fails on the name first.
        save.performClick()
        assertEquals("Enter a name.", add.findViewById<TextInputLayout>(R.id.tlName).error)
        add.findViewById<EditText>(R.id.etName).setText("Mine")
        // Three octets only, so it is rejected.
        add.findViewById<EditText>(R.id.etDns1).setText("1.2.3")
        save.performClick()
        assertEquals("Enter a valid DNS address.", add.findViewById<TextInputLayout>(R.id.tlDns1).error)
        add.findViewById<EditText>(R.id.etDns1).setText("255.255.255.255")
        // DNS1 is now accepted; DNS2 fails because 300 is over 255.
        add.findViewById<EditText>(R.id.etDns2).setText("127.0.0.300")
        save.performClick()
        val dns2 = add.findViewById<TextInputLayout>(R.id.tlDns2)
        assertEquals("Enter a valid DNS address.", dns2.error)
        add.findViewById<EditText>(R.id.etDns2).setText("127.0.0.4")
        save.performClick()
        waitFor { snackbar(add).takeIf { it == "This IP address could not be reached." } }
        assertNull(dns2.error)
        assertTrue(storedServers(app).isEmpty())

        add.findViewById<EditText>(R.id.etDns1).setText("127.0.0.3")
        save.performClick()
        val back = waitFor { shadowOf(add).nextStartedActivity }
        assertEquals("Custom", storedServers(app).single { it.key == "_127.0.0.3,127.0.0.4_Custom" }.type)
        val changer = Robolectric.buildActivity(DnsChangerActivity::class.java, back).setup().get()
        // A custom UDP server shows in tab 0.
        assertEquals(listOf("Mine"), rows(changer, 0))
    }

    @Test
    fun addServerResolvesADohHostAndListsItUnderEncrypted() {
        // Opened from tab 2, a host name is saved as a DoH server.
        val add = Robolectric.buildActivity(AddServerActivity::class.java, Intent().putExtra("currentTab", 2)).setup().get()
        add.findViewById<EditText>(R.id.etName).setText("LocalDoH")
        add.findViewById<EditText>(R.id.etDns1).setText("localhost")
        add.findViewById<View>(R.id.btnSave).performClick()
        val back = waitFor { shadowOf(add).nextStartedActivity }
        val saved = storedServers(app).single()
        // "/dns-query" is appended and the host's resolved address goes into the key: localhost
        // gives 127.0.0.1.
        assertEquals(listOf("localhost/dns-query_127.0.0.1_Custom", "CustomDoh", "localhost/dns-query"), listOf(saved.key, saved.type, saved.hostName))
        val changer = Robolectric.buildActivity(DnsChangerActivity::class.java, back).setup().get()
        // The return intent reopens the changer on tab 2.
        assertEquals(2, changer.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals(listOf("LocalDoH"), rows(changer, 2))

        // Edited to a plain IPv4 address, it becomes a UDP server on that address.
        val editor = Robolectric.buildActivity(AddServerActivity::class.java, Intent().putExtra("star_info", saved)).setup().get()
        editor.findViewById<EditText>(R.id.etDns1).setText("127.0.0.3")
        editor.findViewById<View>(R.id.btnSave).performClick()
        val edited = waitFor { storedServers(app).singleOrNull()?.takeIf { it.type == "Custom" } }
        assertEquals(listOf("_127.0.0.3_Custom", "Custom", "127.0.0.3", ""), listOf(edited.key, edited.type, edited.addressV4, edited.hostName))
    }

    @Test
    fun encryptedTabFetchesOnceWhenTheApiHasNoDohServers() {
        // The API returns an empty body for the DoH list.
        val api = ServerListApi(mapOf("get_doh_dns_servers" to "")).start()
        useApi(app, api.url)
        val changer = Robolectric.buildActivity(DnsChangerActivity::class.java).setup().get()
        changer.findViewById<ViewPager2>(R.id.viewPager).currentItem = 2
        // FragmentStateAdapter tags its fragments "f" plus the item id, which by default is the
        // position.
        waitFor { changer.supportFragmentManager.findFragmentByTag("f2")?.view?.findViewById<View>(R.id.progressBarCenter)?.takeIf { it.visibility == View.GONE } }
        // Exactly one request: an empty answer is not retried.
        assertEquals(listOf("get_doh_dns_servers"), api.commands)
        api.stop()
    }

    @Test
    fun serverInformationEditsAndDeletesACustomServer() {
        store(app, custom)
        val info = Robolectric.buildActivity(ServerInformationActivity::class.java, details(custom)).setup().get()
        val shown = listOf(R.id.tvServerNameValue, R.id.tvServerHostNameValue, R.id.tvServerAddressValue, R.id.tvServerPortValue, R.id.tvServerProtocolValue)
            .map { info.findViewById<TextView>(it).text.toString() }
        // A missing host name shows as N/A; a plain server shows port 53 and UDP.
        assertEquals(listOf("Mine", "N/A", "127.0.0.3", "53", "UDP"), shown)
        info.findViewById<View>(R.id.ivEdits).performClick()
        val editor = Robolectric.buildActivity(AddServerActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        assertEquals("127.0.0.3", editor.findViewById<EditText>(R.id.etDns1).text.toString())
        editor.findViewById<EditText>(R.id.etName).setText("Renamed")
        editor.findViewById<View>(R.id.btnSave).performClick()
        val renamed = waitFor { storedServers(app).singleOrNull()?.takeIf { it.name == "Renamed" } }
        // The key is kept, so the edit updates the row in place.
        assertEquals(custom.key, renamed.key)
        assertEquals(DnsChangerActivity::class.java.name, waitFor { shadowOf(editor).nextStartedActivity }.component?.className)

        val again = Robolectric.buildActivity(ServerInformationActivity::class.java, details(renamed)).setup().get()
        again.findViewById<View>(R.id.ivDelete).performClick()
        // Confirming removes the row and returns to the dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val next = waitFor { shadowOf(again).nextStartedActivity }
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        assertTrue(storedServers(app).isEmpty())
    }

    @Test
    fun theConnectedCurrentServerCannotBeDeletedOrEdited() {
        store(app, custom)
        AppPreferences(app).setActiveServer(custom)
        AdVpnService.vpnStatus = 1
        val info = Robolectric.buildActivity(ServerInformationActivity::class.java, details(custom)).setup().get()
        // With this server active and vpnStatus 1, the screen marks it Active.
        waitFor { info.findViewById<TextView>(R.id.tvServerStatusValue).text.takeIf { it == "Active" } }
        info.findViewById<View>(R.id.ivDelete).performClick()
        waitFor { snackbar(info).takeIf { it == "The active server cannot be deleted." } }
        info.findViewById<View>(R.id.ivEdits).performClick()
        waitFor { snackbar(info).takeIf { it == "The active server cannot be edited." } }
        // Neither the delete confirmation nor the editor opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(info).nextStartedActivity)
        assertEquals(1, storedServers(app).size)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun speedTestSortsByPingRefreshesAndFilters() {
        store(app, public, flex, doh, secure, custom)
        val speed = Robolectric.buildActivity(ServerSpeedActivity::class.java).setup().get()
        val list = speed.findViewById<View>(R.id.rvServerSpeed)
        // Sorted by ascending stored speed; the Secure server is left out.
        assertEquals(listOf("dnsflex-malware", "RenriDoH", "PublicOne", "Mine"), waitFor { texts(list, R.id.tvServerName).takeIf { it.size == 4 } })

        // Both types unchecked: the dialog stays open with its error shown.
        filter(speed, doh = false, udp = false)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvError).visibility)
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        filter(speed, doh = true, udp = false)
        assertEquals(listOf("RenriDoH"), waitFor { texts(list, R.id.tvServerName).takeIf { it.size == 1 } })
        filter(speed, doh = false, udp = true)
        assertEquals(listOf("dnsflex-malware", "PublicOne", "Mine"), waitFor { texts(list, R.id.tvServerName).takeIf { it.size == 3 } })
        // A valid filter closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        speed.findViewById<View>(R.id.ivRefresh).performClick()
        val times = waitFor { texts(list, R.id.tvServerMilliSecond).takeIf { it.size == 4 } }
        // Refresh pings the loopback addresses again, replacing stored speeds such as 300 and 400;
        // on failure the message lists the times.
        assertTrue(times.toString(), times.all { it.removeSuffix(" ms").toInt() < 100 })
    }

    private fun details(server: DnsServer) = Intent(app, ServerInformationActivity::class.java).putExtra("star_info", server)

    private fun filter(speed: AppCompatActivity, doh: Boolean, udp: Boolean) {
        speed.findViewById<View>(R.id.ivFilter).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.cbDoh).isChecked = doh
        dialog.findViewById<CheckBox>(R.id.cbUdp).isChecked = udp
        dialog.findViewById<View>(R.id.btnFilter).performClick()
    }

    private fun snackbar(screen: AppCompatActivity): String? =
        texts(screen.window.decorView, com.google.android.material.R.id.snackbar_text).lastOrNull()

    /** The RecyclerView of the DNS changer's tab [tab], once that tab is shown and filled. */
    private fun rowsView(changer: AppCompatActivity, tab: Int): RecyclerView {
        changer.findViewById<ViewPager2>(R.id.viewPager).currentItem = tab
        return waitFor {
            // Wait until the tab's fragment exists and its list has rows.
            changer.supportFragmentManager.findFragmentByTag("f$tab")?.view
                ?.findViewById<RecyclerView>(R.id.rvServerDetail)?.takeIf { it.childCount > 0 }
        }
    }

    private fun rows(changer: AppCompatActivity, tab: Int) = texts(rowsView(changer, tab), R.id.tvServerName)
}
