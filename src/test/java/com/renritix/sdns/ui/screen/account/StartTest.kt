package com.renritix.sdns.ui.screen.account

import org.junit.Before
import com.renritix.resetAppState
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.renritix.R
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class])
class StartTest {

    @Before
    fun setUp() = resetAppState()

    @Test
    fun splashMovesOnToInfoThenGetStartedOpensDashboard() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // No validated network: the server fetch fails and Splash moves on after its error delay.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS)
        // If 600 ms did not cover the error delay, nothing would be started yet and this would be
        // null.
        val toInfo = shadowOf(splash).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, toInfo.component?.className)

        val info = Robolectric.buildActivity(InfoActivity::class.java, toInfo).setup().get()
        info.findViewById<TextView>(R.id.btnGetStatedNow).performClick()
        // Get Started opens Dashboard at once, with no polling.
        val toDashboard = shadowOf(info).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, toDashboard.component?.className)

        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, toDashboard).setup().get()
        // Run posted UI work so the status text is settled; no VPN was started, so it reads not
        // connected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(dashboard.getString(R.string.not_connect), dashboard.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
