/*
 * Lists DNS servers sorted by measured speed and lets the user filter them by DoH or UDP type,
 * re-measure them, and switch the active server. The current VPN state is kept in vpnState, which
 * onCreate seeds and the action receiver updates. A server tap passes through onServerClick's
 * settings checks and then takes one of two paths. DoH and CustomDoh servers go through
 * setActiveServer, updateServerState and testConnection, which drive DnsVpnService. Other types go
 * through connectToServer and startSpeedTest, which drive AdVpnService. Results come back as
 * broadcasts to updateUiForState or handleVpnStatus, and both show a snackbar and return to the
 * dashboard after 3000 ms.
 */
package com.renritix.sdns.ui.screen.dnschanger

import adapter.ServerSpeedAdapter
import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import action.VpnAction
import com.renritix.R
import com.renritix.preferenceStore
import com.renritix.registerActionReceiver
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.service.NodeService
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import com.renritix.service.DnsVpnService
import com.renritix.unregisterSafely
import command.ServiceCommand
import app.core.NetworkHelper
import app.core.UiHelper
import dashboard.DashboardViewModel
import app.databinding.ActivityServerSpeedBinding
import v8.DnsViewModel
import model.DnsType
import model.ServiceAction
import resource.Resource
import services.ServiceUtils

/**
 * Registers itself both as the click listener for the toolbar icons and as the adapter's
 * server-tap listener, so every user action enters through onClick or onServerClick.
 */
class ServerSpeedActivity : AppCompatActivity(), View.OnClickListener,
    ServerSpeedAdapter.OnServerClickListener {
    private lateinit var binding: ActivityServerSpeedBinding
    /**
     * Created in init before the LiveData observer is attached, because both that observer and
     * applyDnsFilters submit lists to it.
     */
    lateinit var serverSpeedAdapter: ServerSpeedAdapter
    private lateinit var dnsViewModel: DnsViewModel
    private lateinit var dashboardViewModel: DashboardViewModel

    private var vpnStatusReceiver: android.content.BroadcastReceiver? = null

    /**
     * Holds an empty DnsServer until the first tap; the delayed connectToServer call reads this
     * field when it runs, not when it is posted.
     */
    private var selectedServer: DnsServer = DnsServer()

    val logTag: String = "ServerSpeedActivity"

    /**
     * handleVpnStatus acts only while this is 0 and increments it on the first status 0, so later
     * status broadcasts are ignored for the life of the activity.
     */
    private var activationCount: Int = 0        /*for preventing activation twice*/
    /**
     * Both flags start true and the refresh icon resets both to true; the filter dialog refuses to
     * set both false.
     */
    private var udpEnabled: Boolean = true
    private var dohEnabled: Boolean = true
    /**
     * While set, the PAUSED and NOT_RUNNING branches of updateUiForState return early; only the
     * RUNNING branch clears it.
     */
    private var pendingRestart = false // Flag for restart
    private var vpnState = VpnState.NOT_RUNNING
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerSpeedBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        // --- set initial VPN state ---
        vpnState = when {
            ServiceUtils.isServiceRunning(this, DnsVpnService::class.java) -> {
                if (DnsVpnService.isPaused()) {
                    VpnState.PAUSED
                } else {
                    VpnState.RUNNING
                }
            }
            else -> VpnState.NOT_RUNNING
        }
        init()
        bindClickListeners()

        // --- register VPN receiver ---
        vpnStatusReceiver = registerActionReceiver(
            this,
            actions = listOf(
                "com.renritix.VPN_ACTIVE",
                "com.renritix.VPN_INACTIVE",
                "com.renritix.VPN_PAUSED",
                "com.renritix.VPN_RESUME"
            )
        ) { intent ->
            if (intent != null && intent.action != null) {
                when (intent.action) {
                    "com.renritix.VPN_INACTIVE" -> {
                        vpnState = VpnState.NOT_RUNNING
                        Log.d(logTag, "VPN is inactive (OFF)")
                    }
                    "com.renritix.VPN_ACTIVE" -> {
                        vpnState = VpnState.RUNNING
                        Log.d(logTag, "VPN is active (ON)")
                    }
                    "com.renritix.VPN_PAUSED" -> {
                        Log.d(logTag, "VPN is paused (PAUSING)")
                        vpnState = VpnState.PAUSED
                    }
                    "com.renritix.VPN_RESUME" -> {
                        vpnState = VpnState.RUNNING
                        Log.d(logTag, "VPN resumed (ON)")
                    }
                }
                updateUiForState()      // map vpnState to the matching UI
            }
        }
    }

    /**
     * 1- apply udp and doh filter in server list
     */
    private fun applyDnsFilters() {
        val dnsTempList = ArrayList<DnsServer>()
        // Doh, CustomDoh and SecureDoh count as DoH; Public, DnsFlex and Custom count as UDP. Other
        // types are left out of the filtered list.
        val dohList = dnsViewModel.getServerListLiveData().value?.filter {
            it.type == DnsType.CustomDoh.name || it.type == DnsType.Doh.name || it.type == DnsType.SecureDoh.name
        }
        val udpList = dnsViewModel.getServerListLiveData().value?.filter {
            it.type == DnsType.Public.name || it.type == DnsType.DnsFlex.name || it.type == DnsType.Custom.name
        }


        if (dohEnabled) {
            if (dohList != null) {
                dnsTempList.addAll(dohList)
            }
        }
        if (udpEnabled) {
            if (udpList != null) {
                dnsTempList.addAll(udpList)
            }
        }

        // sort dns server List according to rtt in ascending
        val sortedList = dnsTempList.toList().sortedBy { it.speed }

        serverSpeedAdapter.submitList(sortedList)
    }

    /**
     * getAllServerFromDb's callback here only drives the loading indicators; Success and Error
     * both hide them, and Loading shows them.
     */
    private fun observeFetchState() {
        dnsViewModel.getAllServerFromDb({ fetchState ->
            when (fetchState) {
                is Resource.Success -> {
                    binding.progressBarCenter.visibility = View.GONE
                    UiHelper.hideLoading(window)
                }
                is Resource.Error -> {
                    binding.progressBarCenter.visibility = View.GONE
                    UiHelper.hideLoading(window)
                }
                is Resource.Loading -> {
                    binding.progressBarCenter.visibility = View.VISIBLE
                    UiHelper.showLoading(window)
                }
            }
        })
    }

    /**
     * Passes the list to getServerListRtt; on success the same list is reassigned to the LiveData
     * on the main thread, which re-runs init's observer to sort and re-mark it. Error and Loading
     * change nothing.
     */
    fun saveDnsList(list: ArrayList<DnsServer>?) {
        dnsViewModel.getServerListRtt(list)
            { it ->
                when (it) {
                    is Resource.Success -> {
                        runOnUiThread {
                            dnsViewModel.getServerListLiveData().value = list
                        }
                    }
                    is Resource.Error -> {
                    }
                    is Resource.Loading -> {
                    }
                }
            }
    }

    /**
     * Request 1 comes from requestVpnPermission, either as a real consent result or as a direct
     * call with a null intent; request 1234 comes from startVpn.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        Log.d(logTag, "onActivityResult: Received result=$resultCode for request=$requestCode")
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(
                this,
                R.string.could_not_configure_vpn_service,
                Toast.LENGTH_LONG
            ).show()
        }

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // From Android 12 (S) a PendingIntent must declare its mutability, hence FLAG_MUTABLE
            // on that branch only.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, DashboardActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, DashboardActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            val startIntent = Intent(this, AdVpnService::class.java)

            // The command travels as an enum ordinal, so reordering ServiceCommand changes which
            // command the service receives.
            startIntent.putExtra("COMMAND", ServiceCommand.START.ordinal)
            startIntent.putExtra("NOTIFICATION_INTENT", pendingIntent)

            // On O and later, startForegroundService is required for starting a service from here,
            // and the service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent)
            } else {
                startService(startIntent)
            }
        }
        // 1234: consent asked by startVpn for DnsVpnService
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            preferenceStore(this).setVpnPermissionGranted(true)
            startVpn()
        }
    }

    /*
        open activity by default animation
    */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(
            R.anim.left_to_right,
            R.anim.right_to_left
        )
    }

    /**
     * Views are matched by identity against the binding's fields, so only the three icons wired in
     * bindClickListeners reach a branch.
     */
    override fun onClick(mView: View?) {
        when (mView) {
            binding.ivBack -> {
                onBackPressed()
            }
            binding.ivFilter -> {
                showFilterDialog()
            }
            // Refresh resets both filters and re-measures only when no server has speed 100000.0:
            // with speeds [30, 100000.0] nothing happens. With [30, 45] both are set to 100000.0,
            // the list is re-emitted, and saveDnsList measures it. A null list does nothing.
            binding.ivRefresh -> {
                dohEnabled = true
                udpEnabled = true
                val unmeasured = dnsViewModel.getServerListLiveData().value?.filter {
                    (it.speed == 100000.0)
                }
                if (unmeasured != null) {
                    if (unmeasured.isEmpty()) {
                        dnsViewModel.getServerListLiveData().value?.forEach {
                            it.speed = 100000.0
                        }
                        // The items were changed in place, so the same list is set again to notify
                        // observers; this also replaces any filtered view with the full list.
                        dnsViewModel.getServerListLiveData().let {
                            it.value = it.value
                        }
                        val dnsList = dnsViewModel.getServerListLiveData().value
                        if (dnsList != null) {
                            saveDnsList(dnsList)
                        }
                    }
                }
            }
        }
    }

    /**
     * statusReceiver is handed to the unregister helper here as well as in onPause and onStop.
     */
    override fun onDestroy() {
        // vpnStatusReceiver, registered in onCreate, is kept until here. statusReceiver is also
        // unregistered in onPause and onStop, so the unregister helper is called more than once.
        vpnStatusReceiver?.let { unregisterSafely(this, it) }
        unregisterSafely(this, statusReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        unregisterSafely(this, statusReceiver)
    }

    /**
     * Registered with LocalBroadcastManager on resume and unregistered on pause, so
     * handleVpnStatus runs only while this screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(statusReceiver, IntentFilter("org.jak_linux.dns66.VPN_UPDATE_STATUS"))
    }

    override fun onStop() {
        super.onStop()
        unregisterSafely(this, statusReceiver)
    }

    /**
     * Every list emission sorts by speed and resets every status to "Not Active" on the shared
     * objects, then fetches the active server asynchronously. The adapter gets the list only on
     * Success, so on Loading or Error it keeps showing the previous list.
     */
    fun init() {
        dashboardViewModel = ViewModelProvider(this)[DashboardViewModel::class.java]
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        serverSpeedAdapter = ServerSpeedAdapter(this, ArrayList<DnsServer>(), this)
        binding.rvServerSpeed.layoutManager = LinearLayoutManager(this)
        observeFetchState()
        dnsViewModel.getServerListLiveData().observe(this) { dnsList ->
            val sortedList = dnsList.sortedBy { it.speed }
            sortedList.forEach {
                it.status = "Not Active"
            }
            dnsViewModel.getActiveServer{ resource ->
                when (resource) {
                    is Resource.Success -> {
                        // Matches by key; if several entries share the key, only the first in
                        // speed order is marked active.
                        val preActive = sortedList.filter { it.key == resource.data.key }
                        val adVpnState = AdVpnService.vpnStatus
                        Log.d(logTag, "init: str id=$adVpnState")

                        if (preActive.isNotEmpty()) {
                            if (adVpnState==1 || vpnState == VpnState.RUNNING) {
                                preActive[0].status = resources.getString(R.string.active)
                            }
                        }
                        serverSpeedAdapter.submitList(sortedList)
                    }

                    is Resource.Loading -> {}
                    is Resource.Error -> {}
                }
            }
        }
        binding.rvServerSpeed.adapter = serverSpeedAdapter
    }
    /**
     * Stores the tapped server first, then rejects the switch with an error snackbar when parental
     * control, malware protection or encryption settings forbid it. A server passes only with a
     * non-empty IPv4 address, a speed other than 999999.9 and a network connection. After that,
     * DoH and CustomDoh servers go through setActiveServer and updateServerState, and all other
     * types through connectToServer.
     */
    override fun onServerClick(serverDetail: DnsServer) {
        this.selectedServer = serverDetail
        // Parental control together with encryption gets its own message and returns early;
        // parental control alone falls to the error branch below.
        if (dashboardViewModel.isParentalControl()) {
            if (dashboardViewModel.isEncrypted()) {
                UiHelper.showError(binding.rootLayout, resources.getString(R.string.error_disable_parent_control_encryption))
                return
            }
        }
        if (dashboardViewModel.isParentalControl()) {
            UiHelper.showError(binding.rootLayout, resources.getString(R.string.error_disble_parent_control))
        } else {
            // The checks run in order: parental control blocks every switch; malware protection
            // without encryption blocks anything but DnsFlex; with it, only a Doh server whose
            // name contains "dnsflex" passes; encryption alone allows only Doh.
            if (dashboardViewModel.isMalwareProtect() && !dashboardViewModel.isEncrypted() && serverDetail.type != DnsType.DnsFlex.name) {
                UiHelper.showError(binding.rootLayout, resources.getString(R.string.error_malware_on))
            } else {
                if (dashboardViewModel.isMalwareProtect() && dashboardViewModel.isEncrypted()
                    && (serverDetail.type != DnsType.Doh.name || (serverDetail.type == DnsType.Doh.name
                                && !serverDetail.name?.lowercase()?.contains("dnsflex")!!))) {
                    UiHelper.showError(binding.rootLayout, resources.getString(R.string.error_disble_malware_protect_encryption))

                } else {
                    if (dashboardViewModel.isEncrypted() && serverDetail.type != DnsType.Doh.name) {
                        UiHelper.showError(binding.rootLayout, resources.getString(R.string.error_encrypt_disable_first))
                    } else {
                        if (serverDetail.addressV4.isNotEmpty() && serverDetail.speed != 999999.9) {
                            if (NetworkHelper.isNetworkConnected(this)) {
                                // Three cases: if AdVpnService reports 1, it is stopped and the
                                // switch waits 3000 ms; if DnsVpnService is RUNNING, it is stopped
                                // and the switch also waits 3000 ms; otherwise the switch is
                                // immediate.
                                if (serverDetail.type == DnsType.Doh.name
                                    || serverDetail.type == DnsType.CustomDoh.name) {
                                    val adVpnState = AdVpnService.vpnStatus
                                    binding.progressBarCenter.visibility = View.VISIBLE
                                    UiHelper.showLoading(window)
                                    if (adVpnState==1){
                                        // Set so that the VPN_INACTIVE broadcast caused by this
                                        // stop does not trigger the deactivation message and the
                                        // jump to the dashboard.
                                        pendingRestart = true
                                        val startIntent = Intent(this, AdVpnService::class.java)
                                        startIntent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
                                        startService(startIntent)
                                        // after the VPN has stopped, set this server as active and restart
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            dnsViewModel.setActiveServer(serverDetail)
                                            updateServerState(serverDetail)
                                        }, 3000)
                                    } else if (vpnState == VpnState.RUNNING) {
                                        // Mark pending so we can reconnect after stop
                                        vpnState = stopVpn()
                                        pendingRestart = true
                                        // after 3s, start server again
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            dnsViewModel.setActiveServer(serverDetail)
                                            updateServerState(serverDetail)
                                        }, 3000)
                                    } else {
                                        dnsViewModel.setActiveServer(serverDetail)
                                        updateServerState(serverDetail)
                                    }
                                } else {
                                    // The delayed lambda reads selectedServer when it runs, so a
                                    // different server tapped within the 3000 ms is the one
                                    // connected.
                                    binding.progressBarCenter.visibility = View.VISIBLE
                                    UiHelper.showLoading(window)
                                    if (vpnState == VpnState.RUNNING) {
                                        // Mark pending so we can reconnect after stop
                                        pendingRestart = true
                                        vpnState = stopVpn()
                                        // after 3s, start server again
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            connectToServer(selectedServer)
                                        }, 3000)
                                    } else {
                                        connectToServer(selectedServer)
                                    }

                                }
                            } else {
                                UiHelper.showError(binding.rootLayout, resources.getString(R.string.network_error_msg))
                            }
                        } else {
                            UiHelper.showError(binding.rootLayout, resources.getString(R.string.error_server_down))
                        }
                    }
                }
            }
        }
    }

    /**
     * RUNNING only stops the VPN and does not test the server; PAUSED and NOT_RUNNING go to
     * testConnection. After a stop on the second DoH branch, vpnState is NOT_RUNNING unless a
     * broadcast changed it, so the delayed call reaches testConnection.
     */
    private fun updateServerState(serverDetail: DnsServer) {
        when (vpnState) {
            VpnState.RUNNING -> vpnState = stopVpn()
            VpnState.PAUSED -> vpnState = testConnection(serverDetail)
            else -> vpnState = testConnection(serverDetail)
        }
    }

    /**
     * STARTING is set only by testConnection; no broadcast maps to it, and updateUiForState does
     * nothing for it.
     */
    enum class VpnState {
        NOT_RUNNING,
        STARTING,
        RUNNING,
        PAUSED
    }
    /**
     * Registers the server's host as an https URL under the name "test"; the callback stores the
     * resulting server information and then starts, resumes or stops DnsVpnService based on
     * vpnState at that moment. STARTING is returned at once, so if the callback runs after return
     * it sees STARTING and calls startVpn.
     */
    private fun testConnection(dnsServer: DnsServer): VpnState {
        dashboardViewModel.addServer(
            "test", "https://${dnsServer.hostName}", "") {
            val cfg = preferenceStore(this).toDnsServerConfig(it)
            val prefs = preferenceStore(this)
            // The server information is written before any VPN command is sent in the same
            // callback.
            prefs.edit { prefs.setServerInformation(cfg.serverInformation) }

            vpnState = when (vpnState) {
                VpnState.RUNNING -> {
                    DnsVpnService.sendCommand(this, VpnAction.STOP)
                    VpnState.NOT_RUNNING
                }
                VpnState.PAUSED -> {
                    DnsVpnService.sendCommand(this, VpnAction.PAUSE_RESUME)
                    VpnState.STARTING
                }
                else -> {
                    startVpn()
                    VpnState.STARTING
                }
            }
            updateUiForState()
        }

        return VpnState.STARTING
    }
    //Use speed test
    fun connectToServer(server: DnsServer) {
        this.selectedServer = server

        if (AdVpnService.vpnStatus == 1) {
            // Stop current service without prompt
            val intent = Intent(this, AdVpnService::class.java)
            intent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
            startService(intent)

            startSpeedTest()
        } else {
            startSpeedTest()
        }
    }
    /*
    start speed test server
    */
    private fun startSpeedTest() {
        dnsViewModel.setActiveServerWithResult(selectedServer) { result ->
            when (result) {
                is Resource.Success -> {
                    dashboardViewModel.applyDnsConfig(isConfirm = true)
                    Handler(Looper.getMainLooper()).postDelayed({
                        stopVpnService()
                    }, 3000)
                }
                is Resource.Error -> {
                }
                is Resource.Loading -> {
                }
            }
        }

    }

    /**
     * Returns NOT_RUNNING without waiting; the actual state arrives later through the action
     * receiver.
     */
    fun stopVpn():VpnState {
        DnsVpnService.sendCommand(this, VpnAction.STOP)
        return VpnState.NOT_RUNNING
    }

    /**
     * Stop dns66 vpn service on new server activate
     */
    private fun stopVpnService(){
        if (AdVpnService.vpnStatus != 6) {
            val startIntent = Intent(this, AdVpnService::class.java)
            startIntent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
            startService(startIntent)
        } else {
            requestVpnPermission()
        }
    }

    /**
     * Requesting users permission to start the vpn service
     */
    private fun requestVpnPermission() {
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            startActivityForResult(prepareIntent, 1)
        } else {
            onActivityResult(1, Activity.RESULT_OK, null)
        }
    }

    /**
     * The saved flag skips VpnService.prepare entirely; the flag is set here when prepare returns
     * null, or in onActivityResult after consent for request 1234.
     */
    private fun startVpn() {
        if (preferenceStore(this).isVpnPermissionGranted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, DnsVpnService::class.java))
            } else {
                startService(Intent(this, DnsVpnService::class.java))
            }
        } else {
            val vpnIntent = VpnService.prepare(this)

            if (vpnIntent != null) {
                // FLAG_ACTIVITY_NO_HISTORY keeps the system consent screen off the back stack once
                // it is left.
                vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }

            if (vpnIntent == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, DnsVpnService::class.java))
                } else {
                    startService(Intent(this, DnsVpnService::class.java))
                }

                preferenceStore(this).setVpnPermissionGranted(true)
            } else {
                // The VPN is marked active once the user consents, in onActivityResult.
                startActivityForResult(vpnIntent, 1234)
            }
        }
    }
    /**
     * show filter dialog with multiple type dns filter
     */
    private fun showFilterDialog() {
        Log.d(logTag, "showFilterDialog: DOH $dohEnabled")
        Log.d(logTag, "showFilterDialog: UDP $udpEnabled")
        val filterDialog =
            Dialog(this, R.style.DialogTheme)
        val inflater = this.layoutInflater
        val dialogView: View =
            inflater.inflate(R.layout.dialog_speed_filter, null)

        val cbDoh: CheckBox = dialogView.findViewById(R.id.cbDoh)
        val cbUdp: CheckBox = dialogView.findViewById(R.id.cbUdp)
        val ivClose: ImageView = dialogView.findViewById(R.id.ivClose)
        val btnFilter: Button = dialogView.findViewById(R.id.btnFilter)
        val tvError: TextView = dialogView.findViewById(R.id.tvError)

        filterDialog.setContentView(dialogView)
        filterDialog.setCanceledOnTouchOutside(false)

        cbDoh.isChecked = dohEnabled
        cbUdp.isChecked = udpEnabled

        filterDialog.show()

        ivClose.setOnClickListener {
            filterDialog.dismiss()
        }
        btnFilter.setOnClickListener {
            if (!cbDoh.isChecked && !cbUdp.isChecked) {
                tvError.visibility = View.VISIBLE
            } else {
                this.dohEnabled = cbDoh.isChecked
                this.udpEnabled = cbUdp.isChecked
                applyDnsFilters()

                filterDialog.dismiss()
            }
        }
    }

    /**
     * Handle vpn status
     *
     * @param status
     */
    private fun handleVpnStatus(status: Int) {
        if (status == 0 && activationCount == 0) {
            dispatchNodeAction(ServiceAction.STOP)
            binding.progressBarCenter.visibility = View.GONE
            UiHelper.showSnackbar(binding.rootLayout, resources.getString(R.string.active_slot_successfully), this)
            dashboardViewModel.setDnsConnected(true)
            dashboardViewModel.setConnectedServerType(DnsType.Public.name)
            // return to dashboard with slide animation
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(this, DashboardActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            },3000)
            activationCount++
        }
    }

    /**
     * update state of the ui on vpn start and stop
     */
    private fun updateUiForState() {
        when (vpnState) {
            VpnState.STARTING -> {
            }
            VpnState.RUNNING -> {
                dispatchNodeAction(ServiceAction.STOP)
                dashboardViewModel.setDnsConnected(true)
                dashboardViewModel.setConnectedServerType(DnsType.Doh.name)
                binding.progressBarCenter.visibility = View.GONE
                UiHelper.hideLoading(window)
                if (pendingRestart) {
                    pendingRestart = false    // reset after successful restart
                }
                showMessage(resources.getString(R.string.active_slot_successfully))
            }
            VpnState.PAUSED -> {
                // Returning here keeps the loading indicator visible and the screen open while a
                // server switch waits for the VPN to come back.
                if (pendingRestart)return
                dispatchNodeAction(ServiceAction.START)
                dashboardViewModel.setDnsConnected(false)
                dashboardViewModel.setConnectedServerType(DnsType.Node.name)
                binding.progressBarCenter.visibility = View.GONE
                UiHelper.hideLoading(window)
                showMessage(resources.getString(R.string.deactivate_slot_successfully))
            }
            VpnState.NOT_RUNNING -> {
                if (pendingRestart)return
                dashboardViewModel.setDnsConnected(false)
                dashboardViewModel.setConnectedServerType(DnsType.Node.name)
                dispatchNodeAction(ServiceAction.START)
                binding.progressBarCenter.visibility = View.GONE
                UiHelper.hideLoading(window)
                showMessage(resources.getString(R.string.deactivate_slot_successfully))
            }
        }
    }

    /**
     * show success message on vpn start and stop
     *
     * @param msg
     */
    fun showMessage(msg: String) {
        UiHelper.showSnackbar(
            binding.rootLayout,
            msg,
            this
        )
        // return to dashboard with slide animation
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, DashboardActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
            overridePendingTransition(
                R.anim.left_to_right,
                R.anim.right_to_left
            )
        }, 3000)
    }

    /**
     * status receiver update ui when server start and stop working
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra("VPN_STATUS", R.string.notification_stopped)
            handleVpnStatus(status)
        }
    }

    /**
     * The actions are compared by name, so only STOP depends on isNodeStarted.
     */
    private fun dispatchNodeAction(action: ServiceAction) {
        Log.d(logTag, "actionOnService:  isNodeStarted : ${dashboardViewModel.isNodeStarted()}")
        Log.d(logTag, "actionOnService:  action : ${action.name}")
        // START is always sent; STOP reaches NodeService only when the node is started.
        if (dashboardViewModel.isNodeStarted() || action.name != ServiceAction.STOP.name) {
            startNodeService(action)
        }
    }
    /**
     * Start node service
     *
     * @param action
     */
    private fun startNodeService(action: ServiceAction) {
        val intent = Intent(this, NodeService::class.java)
        intent.action = action.name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(logTag, "actionOnService: Start foreGround service action=" + intent.action)
            startForegroundService(intent)
        } else {
            Log.d(logTag, "actionOnService: StartService action=" + intent.action)
            startService(intent)
        }
    }

    /*
    bind click listeners
    */
    private fun bindClickListeners() {
        binding.ivBack.setOnClickListener(this)
        binding.ivRefresh.setOnClickListener(this)
        binding.ivFilter.setOnClickListener(this)
    }
}
