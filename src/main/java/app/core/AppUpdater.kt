package app.core

import android.app.Activity
import android.content.IntentSender
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.renritix.R

/**
 * appUpdateType is the [AppUpdateType] the update flow starts with: IMMEDIATE or FLEXIBLE.
 */
class AppUpdater(val activity: Activity, appUpdateType: Int) {

    private var updateType: Int = appUpdateType
    private var appUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Fetched once at construction, so checkForUpdate acts on the update state from when this
     * object was made.
     */
    private var appUpdateInfoTask = appUpdateManager.appUpdateInfo

    companion object {
        private const val REQUEST_CODE_INSTALL_UPDATES = 777
    }

    /**
     * Unregisters the install state listener.
     */
    fun unregisterInstallListener(){
        try{
            appUpdateManager.unregisterListener(installStateListener)
        }catch (e: Exception){
        }
    }

    /**
     * This API allows activity to notify [AppUpdater] that activity has been resumed. This will
     * then check if an update was downloaded and offer to restart the app
     */
    fun onResume(){
        try{
            // Asks for fresh info on every resume, so a download that finished while the app was
            // in the background still shows the restart prompt.
            appUpdateManager.appUpdateInfo.addOnSuccessListener { result ->
                if (result.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                }
            }
        } catch (e: Exception){
        }
    }

    /**
     * Declared below the methods but above init, so it is set before init registers it; moving it
     * under init would register null.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate()
        }
    }

    /**
     * Registers first so DOWNLOADED events raised by the flow that checkForUpdate starts are not
     * missed.
     */
    init {
        appUpdateManager.registerListener(installStateListener)
        checkForUpdate()
    }

    private fun checkForUpdate() {

        appUpdateInfoTask.addOnSuccessListener { info ->
            if (isUpdateAllowed(info)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        info, updateType, activity, REQUEST_CODE_INSTALL_UPDATES
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.e("AppUpdater", "Error in app update : $e")
                }
            }
        }

    }

    /**
     * Shows a snackbar that lets the user restart the app to complete the downloaded update.
     */
    fun popupSnackbarForCompleteUpdate() {
        // LENGTH_INDEFINITE keeps the prompt up until the user taps RESTART or it is replaced.
        val snack = Snackbar.make(
            activity.findViewById(android.R.id.content), "Update has just been downloaded.", Snackbar.LENGTH_INDEFINITE
        );
        snack.setAction("RESTART") {
            // Finishes installing the downloaded update, which restarts the app.
            appUpdateManager.completeUpdate()
        }
        snack.setActionTextColor(ContextCompat.getColor(activity, R.color.white))
        snack.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.snackBack))
        snack.show();
    }

    /**
     * Check if an update is available and allowed for the current update type.
     *
     * @param info the app update info to check
     */
    private fun isUpdateAllowed(info: AppUpdateInfo): Boolean {
        // Both branches need UPDATE_AVAILABLE plus permission for the chosen type; they differ
        // only in which type they check.
        return if (updateType == AppUpdateType.FLEXIBLE) {
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(
                AppUpdateType.FLEXIBLE
            )
        } else info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(
            updateType
        )
    }
}
