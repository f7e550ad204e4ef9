/*
 * Settings screen that stores the start-on-reboot preference through DashboardViewModel and opens
 * the DNS changer, the speed test and two web pages. The speed test is launched for a result, and
 * when it returns a "stopServer" extra, toggleVpn either stops AdVpnService or starts it through
 * startVpn. startVpn sends both the "permission granted" and "already granted" cases into
 * onActivityResult with request code 1, which builds the START intent. The back button and system
 * back both play the same reverse slide animation.
 */
package com.renritix.sdns.ui.screen.setting

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renritix.R
import app.databinding.ActivitySettingBinding
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import dashboard.DashboardViewModel
import com.renritix.sdns.ui.screen.dnschanger.DnsChangerActivity
import com.renritix.sdns.ui.screen.dnschanger.ServerSpeedActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import command.ServiceCommand

class SettingActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "SettingActivity"

    lateinit var binding: ActivitySettingBinding
    private lateinit var dashboardViewModel: DashboardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // init runs before setClickListeners, so the switch gets its stored value while no
        // listener is attached and does not write the same value back through setStartOnReboot.
        init()
        setClickListeners()
    }

    private fun setClickListeners() {
        binding.ivBack.setOnClickListener(this)
        binding.cvDnsChanger.setOnClickListener(this)
        binding.cvSpeedTest.setOnClickListener(this)
        binding.cvAboutUs.setOnClickListener(this)
        binding.cvSupport.setOnClickListener(this)
        // Each toggle saves the new value first and then swaps the drawable, so the background
        // follows the checked state.
        binding.switchStartOnReboot.setOnCheckedChangeListener { _, isChecked ->
            dashboardViewModel.setStartOnReboot(isChecked)
            updateSwitchBackground(binding.switchStartOnReboot)
        }
    }

    private fun init() {
        val version = "1.8"
        binding.tvAppVersion.text =
            resources.getString(R.string.app_version, version).replace("-adblock", "")
        dashboardViewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        val switch = binding.switchStartOnReboot
        switch.isChecked = dashboardViewModel.isStartOnReboot()
        updateSwitchBackground(switch)
    }

    private fun updateSwitchBackground(switch: Switch) {
        if (switch.isChecked)
            switch.setBackgroundResource(R.drawable.draw_back_switch_active)
        else
            switch.setBackgroundResource(R.drawable.draw_back_switch_unactive)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 303: result from the speed test screen
        if (requestCode == 303 && (data != null && data.hasExtra("stopServer"))) {
            toggleVpn()
        }
        // 1: result of the VPN permission request
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            Toast.makeText(
                this,
                R.string.could_not_configure_vpn_service,
                Toast.LENGTH_LONG
            ).show()
        }
        // This branch is also reached directly from startVpn with null data when consent already
        // exists. The service reads the START ordinal from "COMMAND" and gets a PendingIntent that
        // opens DashboardActivity from its notification.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val startIntent =
                Intent(this, AdVpnService::class.java)
            startIntent.putExtra("COMMAND", ServiceCommand.START.ordinal)
            // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startIntent.putExtra(
                    "NOTIFICATION_INTENT",
                    PendingIntent.getActivity(
                        this, 0,
                        Intent(this, DashboardActivity::class.java), PendingIntent.FLAG_IMMUTABLE
                    )
                )
            } else {
                startIntent.putExtra(
                    "NOTIFICATION_INTENT",
                    PendingIntent.getActivity(
                        this, 0,
                        Intent(this, DashboardActivity::class.java), 0
                    )
                )
            }
            // startForegroundService exists only from API 26; older releases use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent)
            } else {
                startService(startIntent)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun startVpn() {
        // prepare returns null when the app already holds VPN consent, so the result handler is
        // called at once as if the user had accepted.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) startActivityForResult(vpnIntent, 1) else onActivityResult(
            1,
            RESULT_OK,
            null
        )
    }

    private fun toggleVpn() {
        // status 6: the service is not running
        if (AdVpnService.vpnStatus != 6) {
            val intent = Intent(this, AdVpnService::class.java)
            intent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
            startService(intent)
        } else {
            startVpn()
        }
    }

    override fun onClick(view: View?) {
        // Views are matched against the binding's views, and a click from any other view does
        // nothing.
        when (view) {
            binding.cvDnsChanger -> {
                val intent = Intent(this, DnsChangerActivity::class.java)
                this.startActivity(intent)
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
            }
            binding.cvSpeedTest -> {
                // Request code 303 sends the speed screen's result back to onActivityResult.
                startActivityForResult(
                    Intent(this, ServerSpeedActivity::class.java),
                    303
                )
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
            }
            binding.cvAboutUs -> {
                val intent = Intent(this, WebViewLoadActivity::class.java)
                intent.putExtra("webViewLoad", "about")
                this.startActivity(intent)
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
            }
            binding.cvSupport -> {
                val intent = Intent(this, WebViewLoadActivity::class.java)
                intent.putExtra("webViewLoad", "support")
                this.startActivity(intent)
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
            }
            binding.ivBack -> {
                // The back button goes through the override so it gets the same exit animation as
                // system back.
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

}
