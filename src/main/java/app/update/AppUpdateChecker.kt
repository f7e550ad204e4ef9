/*
 * Asks Play Core for update info when in-app updates are enabled and, if an update is available,
 * starts one. The info arrives asynchronously in startUpdateIfAvailable, which weighs staleness,
 * priority and a stored prompt deadline to decide whether and how to update.
 */
package app.update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.renritix.preferenceStore

class AppUpdateChecker {

    fun checkForUpdate(context: Activity, requestCode: Int) {
        // The check is skipped entirely when the inAppUpdates setting is off.
        val inAppUpdates = AppSettings.inAppUpdates
        if (!inAppUpdates) {
            return
        }
        try {
            // Creates instance of the manager
            val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
            // Requests the current update info
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            // Update info arrives later through this listener; the surrounding try only covers
            // creating the manager and requesting the task.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                startUpdateIfAvailable(context, appUpdateManager, requestCode, appUpdateInfo)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {

        private fun startUpdateIfAvailable(context: Activity, appUpdateManager: AppUpdateManager,
                                                   requestCode: Int, appUpdateInfo: AppUpdateInfo) {
            appUpdateInfo.runCatching {
                if (this.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // Missing staleness becomes Int.MIN_VALUE, so every day threshold fails and
                    // only priority 5 or more can trigger an update.
                    val stalenessDays: Int = this.clientVersionStalenessDays() ?: Int.MIN_VALUE
                    val nextPromptDeadline: Long? = preferenceStore(context).nextPromptTime()
                    // With no stored deadline it counts as not passed.
                    val deadlinePassed = nextPromptDeadline != null && System.currentTimeMillis() >= nextPromptDeadline
                    // Example: priority 2 with 8 stale days updates while the deadline is
                    // unpassed; once it has passed, priorities below 3 never update and priority 3
                    // needs 3 days.
                    val shouldImmediateUpdate = this.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && this.updatePriority() >= 4
                    // Higher priorities need fewer stale days before an update is requested
                    val shouldUpdate = (!deadlinePassed && stalenessDays >= 24)
                            || (stalenessDays >= 14 && !deadlinePassed && this.updatePriority() >= 1)
                            || (stalenessDays >= 7 && !deadlinePassed && this.updatePriority() >= 2)
                            || (stalenessDays >= 3 && this.updatePriority() >= 3)
                            || (stalenessDays >= 1 && this.updatePriority() >= 4)
                            || this.updatePriority() >= 5
                    if (shouldUpdate) {
                        // Priority 4 or more with immediate allowed gives an immediate flow,
                        // otherwise flexible; the outcome returns to the activity under
                        // requestCode.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                                when (shouldImmediateUpdate) {
                                    true -> AppUpdateType.IMMEDIATE
                                    else -> AppUpdateType.FLEXIBLE
                                }, context, requestCode
                        )
                    }
                }
            }.onFailure {
                // Failures while reading the info or starting the flow are printed and dropped.
                it.printStackTrace()
            }
        }

    }

}
