/*
 * Shows a three-tab pager of DNS server lists and keeps a status area in step with the VPN service
 * status, which it reads from AdVpnService.vpnStatus on resume and from local broadcasts while
 * visible. updateStatus acts only on status 1 and status 6, setting view visibility, the IPv6
 * switch and the current server name, then rebinding the switch listener. Turning the switch under
 * status 1 sets ipv6Changed and ipv6Pending and sends STOP. The following status 6 calls
 * applyDnsConfig and restarts through requestVpnPermission and onActivityResult. The next status 1
 * clears ipv6Pending.
 */
package com.renritix.sdns.ui.screen.dnschanger

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.renritix.R
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import command.ServiceCommand
import dashboard.DashboardViewModel
import app.databinding.ActivityDnsChangerBinding
import v8.DnsViewModel
import resource.Resource
import unnamed.TabPagerAdapter

/**
 * Serves as the click listener for the back, speed test and add server icons, and onClick tells
 * them apart by view identity.
 */
class DnsChangerActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var binding: ActivityDnsChangerBinding
    /**
     * TabLayoutMediator labels each tab by indexing this array with the tab position, so it needs
     * at least tabCount (3) entries or labeling throws.
     */
    private val tabTitles = arrayOf("Public", "DNSFlex", "Encrypted")

    lateinit var adapter: TabPagerAdapter
    private lateinit var dashBoardviewModel: DashboardViewModel
    private lateinit var dnsViewModel: DnsViewModel
    /**
     * Set only by the switch listener under status 1, and cleared in the status 6 branch just
     * before the restart, so each toggle triggers one restart.
     */
    private var ipv6Changed = false
    /**
     * Set together with ipv6Changed and cleared by the next status 1. While it is true, the status
     * 6 branch leaves the server line and text views as they were.
     */
    private var ipv6Pending = false

    /**
     * Handles broadcasts with the action registered in onResume. If the VPN_STATUS extra is
     * missing, the status is the notification_stopped resource id, which updateStatus ignores
     * unless it equals 1 or 6.
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(
                "VPN_STATUS",
                R.string.notification_stopped
            )
            updateStatus(status)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDnsChangerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // init must run before bindClickListeners and onResume, because both use the view models
        // and tabs it creates.
        init()
        bindClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Reads the service's current status first, because broadcasts sent while the activity was
        // paused were never received.
        updateStatus(AdVpnService.vpnStatus)
        val intentFilter = IntentFilter("org.jak_linux.dns66.VPN_UPDATE_STATUS")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            statusReceiver,
            intentFilter
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so updateStatus only runs from broadcasts while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver)
    }


    private fun init() {
        dashBoardviewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("Public"))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("DNSFlex"))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("Secure"))
        binding.tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // This is 3 after the three addTab calls above, and it sizes the pager adapter.
        val tabCount = binding.tabLayout.tabCount
        adapter = TabPagerAdapter(this, tabCount)
        binding.viewPager.adapter = adapter
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab: TabLayout.Tab, position: Int ->
            tab.text = tabTitles[position]
        }.attach()
        // Restores the tab passed as currentTab, which is the same extra onClick puts on the add
        // server intent. A value of 0 is skipped because the pager already starts on the first
        // page.
        if (intent.hasExtra("currentTab")) {
            val currentTab = intent.getIntExtra("currentTab", 0)
            if (currentTab != 0) {
                binding.tabLayout.setScrollPosition(currentTab, 0f, true)
                binding.viewPager.currentItem = currentTab
            }
        }
    }

    private fun bindClickListeners() {
        binding.ivBack.setOnClickListener(this)
        binding.ivSpeedtest.setOnClickListener(this)
        binding.ivAddServer.setOnClickListener(this)
    }

    /**
     * setOnCheckedChangeListener replaces any earlier listener, so calling this on every status
     * update never stacks listeners. Setting isChecked calls the listener only when the value
     * actually changes.
     */
    private fun bindSwitchListener() {
        binding.switchEnableIpv6.setOnCheckedChangeListener { _, isChecked ->
            dashBoardviewModel.setIpv6Enabled(isChecked)
            updateSwitchBackground(binding.switchEnableIpv6)

            // Under any other status the toggle only stores the preference through setIpv6Enabled.
            // For example, under status 1 turning the switch on stores true, shows the progress
            // bar, sets both flags and sends STOP.
            if (AdVpnService.vpnStatus == 1) {
                binding.progressBarCenter.visibility = View.VISIBLE
                ipv6Changed = true
                ipv6Pending = true
                stopOrRestartVpn()
            }
        }
    }

    /**
     * Decides by the service's static status, not the broadcast value. Any status other than 6
     * sends STOP, and status 6 starts the service through the permission path.
     */
    private fun stopOrRestartVpn() {
        if (AdVpnService.vpnStatus != 6) {
            val stopIntent =
                Intent(
                    this,
                    AdVpnService::class.java
                )
            // The command is sent as the enum's ordinal, so reordering ServiceCommand constants
            // changes the value the service receives.
            stopIntent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
            startService(stopIntent)
        } else {
            requestVpnPermission()
        }
    }

    private fun requestVpnPermission() {
        // VpnService.prepare returns null when permission is already granted. In that case
        // onActivityResult is called directly with RESULT_OK, so both paths share one start
        // sequence. Request code 1 must match the checks in onActivityResult.
        val vpnPermissionIntent = VpnService.prepare(
            this
        )
        if (vpnPermissionIntent != null) {
            startActivityForResult(
                vpnPermissionIntent,
                1
            )
        } else {
            onActivityResult(
                1,
                Activity.RESULT_OK,
                null
            )
        }
    }

    private fun updateStatus(status: Int) {
        when (status) {
            1 -> {
                binding.progressBarCenter.visibility = View.GONE
                binding.tvCurrentDnsServer.visibility = View.VISIBLE
                binding.tvEnableIpv6.visibility = View.GONE
                binding.switchEnableIpv6.visibility = View.GONE
                // Ends a restart cycle, so a later status 6 updates the server views again.
                if (ipv6Pending) {
                    ipv6Pending = false
                }

                // The switch state follows the value last set through setIpv6Enabled.
                if (dashBoardviewModel.isIpv6Enabled()) {
                    binding.switchEnableIpv6.isChecked = true
                    updateSwitchBackground(binding.switchEnableIpv6)
                } else {
                    binding.switchEnableIpv6.isChecked = false
                    updateSwitchBackground(binding.switchEnableIpv6)
                }
                binding.viewLine.visibility = View.VISIBLE
                // The Loading and Error results leave the server text as it was, and only Success
                // writes the active server's name.
                dnsViewModel.getActiveServer { res ->
                    when (res) {
                        is Resource.Loading -> {
                        }
                        is Resource.Success -> {
                            val dnsServer: DnsServer = res.data
                            if (dnsServer.addressV6.isEmpty()) {
                                binding.tvEnableIpv6.visibility = View.GONE
                                binding.switchEnableIpv6.visibility = View.GONE
                            } else {
                                binding.tvEnableIpv6.visibility = View.GONE
                                binding.switchEnableIpv6.visibility = View.GONE
                            }
                            binding.tvCurrentDnsServer.text =
                                resources.getString(
                                    R.string.current_server_renritix_doh,
                                    dnsServer.name
                                )
                        }
                        is Resource.Error -> {

                        }
                    }
                }
                // Rebinding happens after isChecked is set from the view model.
                bindSwitchListener()
            }

            6 -> {
                // Outside a restart, the current server line appears only when isEncrypted() is
                // true. The switch is hidden in both cases.
                if (!ipv6Pending) {
                    binding.switchEnableIpv6.visibility = View.GONE
                    if (dashBoardviewModel.isEncrypted()) {
                        binding.tvCurrentDnsServer.visibility = View.VISIBLE
                        binding.viewLine.visibility = View.VISIBLE
                        showCurrentServer()
                    } else {
                        binding.tvCurrentDnsServer.visibility = View.GONE
                        binding.viewLine.visibility = View.GONE
                    }
                    binding.tvEnableIpv6.visibility = View.GONE
                }
                // The switch is synced from the stored preference even during a restart, so it
                // shows the value the user just chose.
                if (dashBoardviewModel.isIpv6Enabled()) {
                    binding.switchEnableIpv6.isChecked = true
                    updateSwitchBackground(binding.switchEnableIpv6)
                } else {
                    binding.switchEnableIpv6.isChecked = false
                    updateSwitchBackground(binding.switchEnableIpv6)
                }
                // ipv6Changed is set only by the switch listener while running, so this restart
                // happens once per toggle; clearing it before stopOrRestartVpn keeps a repeated
                // status 6 from starting the service again.
                if (ipv6Changed) {
                    dashBoardviewModel.applyDnsConfig(true)
                    ipv6Changed = false
                    stopOrRestartVpn()
                }
                bindSwitchListener()
            }
        }
    }

    /**
     * Runs the same active server lookup as the status 1 branch and writes only the name.
     */
    private fun showCurrentServer() {
        dnsViewModel.getActiveServer { res ->
            when (res) {
                is Resource.Loading -> {}
                is Resource.Success -> {
                    val dnsServer: DnsServer = res.data
                    binding.tvCurrentDnsServer.text =
                        resources.getString(R.string.current_server_renritix_doh, dnsServer.name)
                }
                is Resource.Error -> {}
            }
        }
    }

    /**
     * The background drawable does not follow the checked state by itself, so this must run after
     * each change to isChecked.
     */
    private fun updateSwitchBackground(switch: Switch) {
        if (switch.isChecked) {
            switch.setBackgroundResource(R.drawable.draw_back_switch_active)
        } else {
            switch.setBackgroundResource(R.drawable.draw_back_switch_unactive)
        }
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        // Request code 1 arrives both from the system VPN consent dialog and from the direct call
        // in requestVpnPermission. If the user cancels, only a toast is shown and the service is
        // not started.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(
                this,
                R.string.could_not_configure_vpn_service,
                Toast.LENGTH_LONG
            ).show()
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val intent =
                Intent(
                    this,
                    AdVpnService::class.java
                )
            intent.putExtra("COMMAND", ServiceCommand.START.ordinal)
            // FLAG_IMMUTABLE is available from API 23, so older versions pass 0. In both cases the
            // notification intent opens DashboardActivity with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.putExtra(
                    "NOTIFICATION_INTENT",
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(
                            this,
                            DashboardActivity::class.java
                        ),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            } else {
                intent.putExtra(
                    "NOTIFICATION_INTENT",
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(
                            this,
                            DashboardActivity::class.java
                        ),
                        0
                    )
                )
            }
            // From API 26 the service is started as a foreground service, and it must then call
            // startForeground soon or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide animation runs after the default back handling finishes the activity. The back
        // icon in onClick reuses this path.
        overridePendingTransition(
            R.anim.left_to_right,
            R.anim.right_to_left
        )
    }

    override fun onClick(v: View) {
        when (v) {
            binding.ivBack -> {
                onBackPressed()
            }

            binding.ivSpeedtest -> {
                val intent =
                    Intent(
                        this,
                        ServerSpeedActivity::class.java
                    )
                startActivity(intent)
                overridePendingTransition(
                    R.anim.enter_anim,
                    R.anim.exit_anim
                )
            }

            binding.ivAddServer -> {
                val addServerIntent =
                    Intent(
                        this,
                        AddServerActivity::class.java
                    )
                binding.tabLayout.selectedTabPosition.toString()
                // The selected tab position is sent as the currentTab extra, the same key that
                // init reads.
                addServerIntent.putExtra("currentTab", binding.tabLayout.selectedTabPosition)
                startActivity(addServerIntent)
                overridePendingTransition(
                    R.anim.enter_anim,
                    R.anim.exit_anim
                )
            }
        }
    }
}
