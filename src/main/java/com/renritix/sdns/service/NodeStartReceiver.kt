/*
 * Responds only to ACTION_BOOT_COMPLETED. When start-on-reboot is enabled, it restarts the
 * connection that matches the stored server type: Doh through BackgroundVpnConfigureActivity,
 * Public through AdVpnService, and Node through NodeService; any other stored type starts nothing.
 * When start-on-reboot is disabled, it starts NodeService directly.
 */
package com.renritix.sdns.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.renritix.activity.BackgroundVpnConfigureActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import model.DnsType
import model.ServiceAction
import app.prefs2.AppPreferences

class NodeStartReceiver : BroadcastReceiver() {
    private val tag = "NodeStarService"
    /**
     * Sends the START action to NodeService, as a foreground service from API 26 on, where
     * starting plain services from the background is restricted.
     */
    fun startNodeService(context: Context) {
        val intent = Intent(context, NodeService::class.java)
        intent.action = ServiceAction.START.name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        loge("onReceive: action", intent.action)
        val prefs = AppPreferences(context)
        loge("onReceive: above", prefs.getConnectedServerType())
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            loge("onReceive: ", prefs.getConnectedServerType())
            if(prefs.isStartOnReboot()){
                /** check which dns was selected **/
                when(prefs.getConnectedServerType()){
                    DnsType.Doh.name -> BackgroundVpnConfigureActivity.start(context)
                    DnsType.Public.name -> AdVpnService.start(context)
                    DnsType.Node.name -> startNodeService(context)
                }
            } else  startNodeService(context)
        }
    }
}
