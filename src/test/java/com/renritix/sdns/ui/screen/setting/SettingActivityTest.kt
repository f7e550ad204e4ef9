package com.renritix.sdns.ui.screen.setting

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import com.renritix.resetAppState
import app.prefs2.AppPreferences
import com.renritix.R
import com.renritix.sdns.ui.screen.dnschanger.DnsChangerActivity
import com.renritix.sdns.ui.screen.dnschanger.ServerSpeedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The settings screen: the start-on-reboot switch and the rows that open other screens.
 */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Before
    fun setUp() = resetAppState()

    private fun open(row: Int, from: SettingActivity): Intent {
        from.findViewById<View>(row).performClick()
        // Reading the next started activity consumes it, so each row's click is checked against
        // its own intent.
        return shadowOf(from).nextStartedActivity
    }

    private fun loadedUrl(intent: Intent): String? {
        val page = Robolectric.buildActivity(WebViewLoadActivity::class.java, intent).setup().get()
        // The shadow records the loaded URL; nothing is fetched.
        return shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun startOnRebootIsSavedAndRowsOpenTheirScreens() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = settings.findViewById<Switch>(R.id.switchStartOnReboot)
        // After the reset, start on reboot is on.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(AppPreferences(RuntimeEnvironment.getApplication()).isStartOnReboot())
        // A new screen must show the saved value, not just the toggled view.
        val reopened = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertFalse(reopened.findViewById<Switch>(R.id.switchStartOnReboot).isChecked)

        assertEquals(DnsChangerActivity::class.java.name, open(R.id.cvDnsChanger, reopened).component?.className)
        reopened.findViewById<View>(R.id.cvSpeedTest).performClick()
        // The speed test is started for a result, not with a plain start.
        val forResult = shadowOf(reopened).nextStartedActivityForResult
        assertEquals(ServerSpeedActivity::class.java.name, forResult.intent.component?.className)
        assertEquals(303, forResult.requestCode)
        assertEquals("https://www.vendor.example/about-us/", loadedUrl(open(R.id.cvAboutUs, reopened)))
        assertEquals("https://www.vendor.example/faq/", loadedUrl(open(R.id.cvSupport, reopened)))
    }
}
