// Stand-in for the Play Store that the app-update library asks: a Robolectric shadow of
// AppUpdateManagerFactory whose create() hands out the library's own FakeAppUpdateManager. It
// answers "no update" until a test makes one available (setUpdateAvailable, downloadCompletes, ...).
// Register it with @Config(shadows = [ShadowAppUpdateManagerFactory::class]), and set `manager` back
// to null after each test.
package stubs.appupdate

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = AppUpdateManagerFactory::class, isInAndroidSdk = false)
class ShadowAppUpdateManagerFactory {

    companion object {
        /** The manager that create() hands out; made on first use unless a test set one before. */
        @JvmStatic
        var manager: FakeAppUpdateManager? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager =
            manager ?: FakeAppUpdateManager(context.applicationContext).also { manager = it }
    }
}
