package com.renritix.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import com.renritix.preferenceStore
import com.renritix.service.DnsVpnService

/**
 * Starts DnsVpnService from the background (boot, app update): asks for VPN consent first when it
 * is needed, then finishes.
 */
class BackgroundVpnConfigureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prepare returns null once consent is held; running without VPN needs no consent.
        val consent = if (preferenceStore(this).runWithoutVpn) null else VpnService.prepare(this)
        if (consent == null) {
            startDnsVpnService()
        } else {
            startActivityForResult(consent, REQUEST_VPN_CONSENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Denied or cancelled consent finishes without starting the service.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            startDnsVpnService()
        } else {
            finish()
        }
    }

    private fun startDnsVpnService() {
        // From Android O, a start from the background must be a foreground service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, DnsVpnService::class.java))
        } else {
            startService(Intent(this, DnsVpnService::class.java))
        }
        finish()
    }

    companion object {
        private const val REQUEST_VPN_CONSENT = 1

        fun start(context: Context) {
            // NEW_TASK, since callers may start it from a context that is not an activity.
            context.startActivity(
                Intent(context, BackgroundVpnConfigureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
