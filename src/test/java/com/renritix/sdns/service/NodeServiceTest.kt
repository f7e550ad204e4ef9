package com.renritix.sdns.service

import org.junit.Before
import com.renritix.resetAppState
import com.renritix.waitUntil
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.prefs2.AppPreferences
import com.google.firebase.messaging.RemoteMessage
import com.renritix.R
import com.renritix.activity.BackgroundVpnConfigureActivity
import com.renritix.sdns.ui.screen.account.SplashActivity
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import model.DnsType
import model.ServiceAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class])
class NodeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        ShadowNodeThread.process?.destroyForcibly()?.waitFor()
        ShadowNodeThread.process = null
        ShadowNodeThread.output.clear()
    }

    private fun nodeIntent(action: ServiceAction) = Intent(app, NodeService::class.java).setAction(action.name)

    private fun assertNodeStartRequested() {
        val started = shadowOf(app).nextStartedService
        assertEquals(NodeService::class.java.name, started.component?.className)
        assertEquals(ServiceAction.START.name, started.action)
    }

    @Test
    fun startRunsNodeScriptWithNotificationAndStopEndsBoth() {
        val controller = Robolectric.buildService(NodeService::class.java, nodeIntent(ServiceAction.START)).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Secure DNS", shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.all_stop), notification.actions[0].title)
        waitUntil { "wsProxyClient running" in ShadowNodeThread.output }
        val node = ShadowNodeThread.process!!
        assertTrue(prefs.isNodeStarted())

        // The stop action opens Splash, which opens the channel's notification settings.
        val stopAction = shadowOf(notification.actions[0].actionIntent).savedIntent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, stopAction).setup().get()
        val settings = shadowOf(splash).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("SECURE DNS SERVICE", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertTrue(splash.isFinishing)

        controller.withIntent(nodeIntent(ServiceAction.STOP)).startCommand(0, 2)
        waitUntil { !node.isAlive }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertFalse(prefs.isNodeStarted())

        // A new start runs the script again.
        controller.withIntent(nodeIntent(ServiceAction.START)).startCommand(0, 3)
        waitUntil { ShadowNodeThread.process != node && ShadowNodeThread.process?.isAlive == true }
        controller.destroy()
    }

    @Test
    fun nodeThreadStartsAgainAfterItsRunEnded() {
        val node = NodeThread(app)
        node.startThread()
        waitUntil { "wsProxyClient running" in ShadowNodeThread.output }
        val first = ShadowNodeThread.process!!
        node.stopThread()
        waitUntil { node.thread?.isAlive == false }
        ShadowNodeThread.output.clear()
        node.startThread()
        waitUntil { "wsProxyClient running" in ShadowNodeThread.output }
        assertTrue(ShadowNodeThread.process !== first)
    }

    @Test
    fun alarmStartsNodeServiceWhenNotRunningAndSetsNextAlarmThreeHoursOn() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        AlertReceiver().scheduleAlarm(app)
        val first = alarms.scheduledAlarms.single()

        val before = System.currentTimeMillis()
        first.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNodeStartRequested()
        val next = alarms.scheduledAlarms.single()
        assertTrue(next.triggerAtTime - before in 10_800_000L..10_810_000L)
        assertTrue(prefs.isAlaramSet())

        prefs.setNodeStarted(true)
        next.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun pushMessagesStartNodeShowNotificationAndStoreNewToken() {
        val service = Robolectric.buildService(FCMMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("type" to "forceNodeStart")))
        assertNodeStartRequested()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(RemoteMessage(mapOf("type" to "news", "title" to "Hello", "body" to "<b>News</b>")))
        assertNull(shadowOf(app).nextStartedService)
        val shown = notifications.allNotifications.single()
        assertEquals("Hello", shadowOf(shown).contentTitle)
        assertEquals("News", shadowOf(shown).contentText.toString())
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(DashboardActivity::class.java.name, open.component?.className)
        assertEquals("Hello", open.getStringExtra("title"))

        prefs.setDeviceTokenSent(true)
        service.onNewToken("token-2")
        assertEquals("token-2", prefs.getDeviceToken())
        assertFalse(prefs.isDeviceTokenSent())
    }

    @Test
    fun bootCompletedStartsWhatTheStoredTypeNames() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        prefs.setConnectedServerType(DnsType.Doh.name)
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BackgroundVpnConfigureActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        prefs.setConnectedServerType(DnsType.Public.name)
        NodeStartReceiver().onReceive(app, boot)
        assertEquals(AdVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        prefs.setConnectedServerType(DnsType.Node.name)
        NodeStartReceiver().onReceive(app, boot)
        assertNodeStartRequested()

        prefs.setConnectedServerType(DnsType.DnsFlex.name)
        NodeStartReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)

        prefs.setStartOnReboot(false)
        NodeStartReceiver().onReceive(app, boot)
        assertNodeStartRequested()
    }
}
