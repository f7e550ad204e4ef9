package com.renritix.sdns.ui.screen.account

import android.content.Intent
import com.renritix.resetAppState
import com.renritix.store
import com.renritix.storedServers
import com.renritix.useApi
import com.renritix.waitFor
import app.prefs2.AppPreferences
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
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
import stubs.api.ServerListApi

@RunWith(RobolectricTestRunner::class)
class LaunchSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started per test instance; the API-down test stops it early, and tearDown stops it in every
     * case.
     */
    private val api = ServerListApi(ServerListApi.defaultLists()).start()

    @Before
    fun setUp() {
        resetAppState()
        useApi(app, api.url)
    }

    @After
    fun tearDown() {
        api.stop()
        resetAppState()
    }

    @Test
    fun launchStoresTheFourListsSetsTheActiveServerAndMovesOn() {
        assertEquals(InfoActivity::class.java.name, launch().component?.className)
        val expected = setOf(
            "PublicOne_Public", "PublicTwo_Public", "dnsflex-malware_DnsFlex", "dnsflex-adblock_DnsFlex",
            "Doh_127.0.0.1/dns-query", "Doh_127.0.0.9/dns-query", "Doh_127.0.0.10/dns-query", "Doh_127.0.0.11/dns-query",
            "Secure_SecureFamily", "Secure_SecureKids", "SecureDoh_127.0.0.12/dns-query", "SecureDoh_127.0.0.13/dns-query"
        )
        // Storing may finish after Info is started; poll until exactly these twelve keys are
        // present.
        val stored = waitFor { storedServers(app).takeIf { rows -> rows.map { it.key }.toSet() == expected } }
        assertEquals("SecureDoh", stored.first { it.key == "SecureDoh_127.0.0.12/dns-query" }.type)
        assertEquals("PublicOne_Public", AppPreferences(app).getActiveServer().key)
    }

    @Test
    fun launchMovesOnWhenTheApiIsDown() {
        // Stopped before launch, so the fetch fails; Splash still moves on and stores nothing.
        api.stop()
        assertEquals(InfoActivity::class.java.name, launch().component?.className)
        assertTrue(storedServers(app).isEmpty())
    }

    @Test
    fun launchWithinTenHoursReadsTheCacheAndOpensDashboardOnceStarted() {
        val prefs = AppPreferences(app)
        // A call time of now is inside the ten-hour window, so Splash reads the stored server and
        // sends no request.
        prefs.setServerApiCallTime(System.currentTimeMillis().toString())
        prefs.setGetStarted(true)
        store(app, DnsServer(key = "PublicOne_Public", name = "PublicOne", addressV4 = "127.0.0.2", type = "Public"))
        assertEquals(DashboardActivity::class.java.name, launch().component?.className)
        assertTrue(api.commands.isEmpty())
    }

    private fun launch(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // Splash starts the next screen only after its fetch or cache read; poll until it does.
        return waitFor { shadowOf(splash).nextStartedActivity }
    }
}
