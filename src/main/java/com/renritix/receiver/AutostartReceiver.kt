/*
 * Reacts to any broadcast that has an action by deciding whether to relaunch the background VPN
 * through BackgroundVpnConfigureActivity.start, based on the stored wasVpnEnabled flag. For the
 * two package-update broadcasts the stored service status is reset to STOPPED whatever the flag
 * says. For any other action it is reset only when a restart will follow, so the relaunched flow
 * begins from a stopped state.
 */
package com.renritix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renritix.activity.BackgroundVpnConfigureActivity
import com.renritix.preferenceStore
import app.prefs3.ServiceStatus

class AutostartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == null) {
            return
        }
        var startBackgroundVpn: Boolean
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // App update - startOnBoot if vpn was on before
            startBackgroundVpn = preferenceStore(context).wasVpnEnabled()
            preferenceStore(context).setServiceStatus(ServiceStatus.STOPPED)
        } else if (intent.action == Intent.ACTION_PACKAGE_REPLACED) {
            // App update - startOnBoot if vpn was on before
            val packageName = intent.data?.schemeSpecificPart
            // ACTION_PACKAGE_REPLACED arrives for any updated package, so the package name from
            // the intent's data URI must equal this app's; a missing data URI gives null, which
            // never matches.
            startBackgroundVpn = packageName == context.packageName && preferenceStore(context).wasVpnEnabled()
            preferenceStore(context).setServiceStatus(ServiceStatus.STOPPED)
        } else {
            // Any other action: start only if the vpn is enabled
            startBackgroundVpn = preferenceStore(context).wasVpnEnabled()
            if (startBackgroundVpn) {
                preferenceStore(context).setServiceStatus(ServiceStatus.STOPPED)
            }
        }
        if (startBackgroundVpn) {
            BackgroundVpnConfigureActivity.start(context)
        }
    }
}
