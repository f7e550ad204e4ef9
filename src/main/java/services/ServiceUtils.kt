package services

import android.app.ActivityManager
import android.content.Context

object ServiceUtils {
    /**
     * True when a service of the given class runs in this app.
     */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // From Android O, getRunningServices returns only this app's own services. The class name
        // must match exactly.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
