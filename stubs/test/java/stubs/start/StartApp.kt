// The start example's host part: plays the Android launcher and the user under Robolectric. It
// launches SplashActivity as the launcher would, runs the main looper's timers, follows each screen
// the app opens, taps "Get started" on the Info screen, and prints every screen (activity name and
// the texts it shows). The app reaches the server-list API through its "apiUrl" setting, here
// http://127.0.0.1:8080/ (or -Dapi.url=...): start the API stand-in there first to serve lists.
package stubs.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renritix.R
import com.renritix.validatedNetwork
import com.renritix.sdns.service.ShadowNodeThread
import com.renritix.sdns.ui.screen.account.SplashActivity
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNodeThread::class])
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("SECURE_DNS", Context.MODE_PRIVATE).edit()
            .putString("apiUrl", System.getProperty("api.url", "http://127.0.0.1:8080/")).commit()
        validatedNetwork(app)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, SplashActivity::class.java)
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        show(screen)
        while (true) {
            val next = waitForNext(screen) ?: break
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            show(screen)
            screen.findViewById<View>(R.id.btnGetStatedNow)?.let {
                println("-- tap \"${(it as TextView).text}\"")
                it.performClick()
            }
        }
    }

    /** Runs the app's timers for up to 15 s until it opens another screen. */
    private fun waitForNext(screen: Activity): Intent? {
        repeat(150) {
            // Looper time advances 100 ms per pass but only about 20 ms of real time passes, so
            // 150 passes give 15 s of timers and only about 3 s for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            shadowOf(screen).nextStartedActivity?.let { return it }
        }
        return null
    }

    private fun show(screen: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
