package com.renritix.receiver

import android.content.Intent
import android.net.Uri
import app.prefs3.ServiceStatus
import com.renritix.activity.BackgroundVpnConfigureActivity
import com.renritix.preferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutostartReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = preferenceStore(app)

    @Test
    fun packageReplacedStartsBackgroundVpnOnlyWhenItWasOn() {
        store.setServiceStatus(ServiceStatus.STARTED)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(BackgroundVpnConfigureActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(store.wasVpnEnabled())

        AutostartReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedActivity)

        store.setServiceStatus(ServiceStatus.STARTED)
        val other = Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other"))
        AutostartReceiver().onReceive(app, other)
        assertNull(shadowOf(app).nextStartedActivity)

        store.setServiceStatus(ServiceStatus.STARTED)
        AutostartReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.packageName)))
        assertEquals(BackgroundVpnConfigureActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
