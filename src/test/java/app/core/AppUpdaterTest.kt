package app.core

import org.junit.Before
import com.renritix.resetAppState
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.appupdate.ShadowAppUpdateManagerFactory

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class, ShadowAppUpdateManagerFactory::class])
class AppUpdaterTest {
    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        ShadowAppUpdateManagerFactory.manager = null
    }

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun shown(activity: DashboardActivity, text: String) =
        views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == text }

    @Test
    fun storeWithoutUpdateStartsNoFlowAndAvailableOneStartsImmediateFlow() {
        dashboard()
        assertFalse(ShadowAppUpdateManagerFactory.manager!!.isImmediateFlowVisible)

        val store = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        store.setUpdateAvailable(2)
        ShadowAppUpdateManagerFactory.manager = store
        dashboard()
        assertTrue(store.isImmediateFlowVisible)
    }

    @Test
    fun downloadedUpdateIsOfferedOnResumeAndRestartCompletesIt() {
        val store = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        ShadowAppUpdateManagerFactory.manager = store
        val first = dashboard()
        assertFalse(store.isImmediateFlowVisible)
        store.startUpdateFlowForResult(store.appUpdateInfo.result, AppUpdateType.FLEXIBLE, first, 1)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()

        val resumed = dashboard()
        shown(resumed, "RESTART")!!.performClick()
        assertTrue(store.isInstallSplashScreenVisible)
    }
}
