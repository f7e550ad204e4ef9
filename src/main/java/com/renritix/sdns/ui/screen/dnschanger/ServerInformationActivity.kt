/*
 * Shows the details of one DNS server passed in the "star_info" extra and lets the user delete it,
 * edit it, or activate and deactivate it. Activation goes through one of two VPN services.
 * AdVpnService handles plain servers; it takes COMMAND intents and reports a static vpnStatus
 * code. DnsVpnService handles DoH servers; it takes VpnAction commands and sends action
 * broadcasts. NodeService is started or stopped opposite them through dispatchServiceAction. The
 * vpnState field is seeded in onCreate, changed by the broadcasts registered in onResume, and read
 * by syncStateUi, which updates the dashboard flags and navigates back. Steps are chained with
 * fixed Handler delays of 1.5 or 3 seconds, and actionPending holds back completion while a stop
 * is still in flight.
 */
package com.renritix.sdns.ui.screen.dnschanger

import android.app.AlertDialog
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renritix.R
import com.renritix.preferenceStore
import com.renritix.registerActionReceiver
import com.renritix.unregisterSafely
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.service.NodeService
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import com.renritix.service.DnsVpnService
import action.VpnAction
import app.core.NetworkHelper
import app.core.UiHelper
import command.ServiceCommand
import dashboard.DashboardViewModel
import app.databinding.ActivityServerInformationBinding
import model.DnsType
import model.ServiceAction
import resource.Resource
import services.ServiceUtils
import v8.DnsViewModel

class ServerInformationActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var binding: ActivityServerInformationBinding
    private lateinit var dnsViewModel: DnsViewModel
    lateinit var dashBoardviewModel: DashboardViewModel
    /**
     * One-shot guard so that the status 0 handling in handleVpnStatus runs once per activity
     * instance. Nothing resets it.
     */
    var activateSlotCount = 0
    /**
     * One-shot guard for the status 6 handling in handleVpnStatus. Like activateSlotCount, it is
     * never reset.
     */
    var deactivateSlotCount = 0
    var intentFilterReceiver: BroadcastReceiver? = null
    /**
     * Set when a stop is sent and a follow-up start is still to come. While it is true, the PAUSED
     * and NOT_RUNNING branches of syncStateUi return early and the status 6 handling is skipped.
     * It is cleared only in the RUNNING branch of syncStateUi.
     */
    var actionPending = false
    /**
     * Limits showMessageOnce to a single snackbar and a single delayed return to the dashboard.
     */
    var messageShownCount = 0
    /**
     * Starts as an empty DnsServer and is replaced by the parcelable extra, which can be null.
     * That is why most reads use safe calls, while the !! uses throw when it is null.
     */
    var server: DnsServer? = DnsServer()
    val logTag = "ServerInfo"
    /**
     * The activity's own view of the DnsVpnService lifecycle. It is often set ahead of the
     * service, for example to NOT_RUNNING by stopDnsVpn before the service has actually stopped.
     */
    private var vpnState = VpnState.NOT_RUNNING

    enum class VpnState { NOT_RUNNING, STARTING, RUNNING, PAUSED }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityServerInformationBinding.inflate(layoutInflater)
        val view: View = binding.root
        setContentView(view)

        // Seeds vpnState from the live service: not running gives NOT_RUNNING, running and paused
        // gives PAUSED, anything else gives RUNNING. Broadcasts only update it after onResume
        // registers the receivers.
        val isRunning = ServiceUtils.isServiceRunning(this, DnsVpnService::class.java)
        vpnState = when {
            !isRunning -> VpnState.NOT_RUNNING
            DnsVpnService.isPaused() -> VpnState.PAUSED
            else -> VpnState.RUNNING
        }

        // init must run after the binding is inflated, because it writes labels through
        // updateServerDetails.
        init()
        setupClickListeners()
    }

    fun setupClickListeners() {
        binding.ivDelete.setOnClickListener(this)
        binding.ivBack.setOnClickListener(this)
        binding.ivEdits.setOnClickListener(this)
        binding.btnActive.setOnClickListener(this)
    }

    fun init() {
        // Both view models are scoped to this activity.
        dnsViewModel = ViewModelProvider(this).get(DnsViewModel::class.java)
        dashBoardviewModel = ViewModelProvider(this).get(DashboardViewModel::class.java)
        // Without the extra, updateServerDetails is never called and the labels keep whatever the
        // layout holds.
        if (intent.hasExtra("star_info")) {
            server = intent.getParcelableExtra("star_info")
            Log.d("TAG", "init: Server Detail=" + Gson().toJson(server))
            // The server's status string is set here from the active-server lookup. Later checks
            // compare status against the localized "active" string, so this lookup decides what
            // delete, edit and activate allow.
            dnsViewModel.getActiveServer { activeServerResource ->
                when(activeServerResource){
                    is Resource.Success ->{
                        val activeServerData: DnsServer = activeServerResource.data
                        Log.d(logTag, "init:Active Server= " + Gson().toJson(activeServerResource.data))
                        val vpnStatus = AdVpnService.vpnStatus
                        // A server counts as active only if its key matches the active server and
                        // either AdVpnService reports code 1 or vpnState is RUNNING. For example,
                        // a matching key with vpnStatus 0 and vpnState PAUSED gives "not active".
                        if (server?.key == activeServerData.key && ( vpnStatus == 1 || vpnState == VpnState.RUNNING )) {
                            server?.status = resources.getString(R.string.active)
                            updateServerDetails()
                        } else {
                            server?.status = resources.getString(R.string.not_active)
                            updateServerDetails()
                        }

                    }
                    is Resource.Error ->{

                    }

                    Resource.Loading -> {

                    }
                }

            }
            // Fills the labels at once with the parcelled values. The lookup callback fills them
            // again once status has been decided.
            updateServerDetails()
        }
    }

    /**
     * Handles clicks by comparing the view against the binding's views by identity.
     */
    override fun onClick(view: View?) {
        if (view === binding.ivBack) {
            onBackPressed()
        } else if (view === binding.ivDelete) {
            // Deleting is refused while this server is the active one. The check is a string
            // comparison with the localized status.
            if (server?.status != resources.getString(R.string.active)) {
                val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme).create()
                alertDialog.setTitle(getString(R.string.server_delete_title))
                alertDialog.setMessage(getString(R.string.server_delete_subtitle))
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.yes)
                ) { dialog, which ->
                    val key: String = server?.key!!
                    deleteServer(key)
                    dialog.dismiss()
                }
                alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.no)
                ) { dialog, which -> dialog.dismiss() }
                alertDialog.show()
            } else {
                UiHelper.showErrorSnackbar(
                    binding.rootLayout,
                    resources.getString(R.string.cannot_delete_current_server)
                )
            }
        } else if (view === binding.ivEdits) {
            if (server?.status != resources.getString(R.string.active)) {
                // Editing reuses the "star_info" extra key, so AddServerActivity receives the same
                // parcel.
                val intent = Intent(this, AddServerActivity::class.java)
                intent.putExtra("star_info", server)
                startActivity(intent)
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
            } else {
                UiHelper.showErrorSnackbar(
                    binding.rootLayout,
                    resources.getString(R.string.cannot_edit_current_server)
                )
            }
        } else if (view === binding.btnActive) {
            // This runs before the plain parental control check below, so when both flags are set
            // the message about encryption wins.
            if (server?.status != resources.getString(R.string.active) && dashBoardviewModel.isParentalControl() && dashBoardviewModel.isEncrypted()) {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_disable_parent_control_encryption))
                return
            }

            // These guards run in order and the first match returns. Every guard except the
            // address check applies only when the server is not active, so deactivating an active
            // server always gets past them.
            if (server?.status != resources.getString(R.string.active) && dashBoardviewModel.isParentalControl()) {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_disble_parent_control))
                return
            }

            // With malware protection on and encryption off, only servers of type DnsFlex may be
            // activated.
            if (server?.status != resources.getString(R.string.active) && dashBoardviewModel.isMalwareProtect() && !dashBoardviewModel.isEncrypted() && server?.type != DnsType.DnsFlex.name) {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_malware_on))
                return
            }

            // With malware protection and encryption both on, only Doh servers whose name contains
            // "dnsflex" in any case pass; a null name also passes because null != false. For
            // example, Doh "DnsFlex A" passes, while Doh "Other" or any CustomDoh is blocked.
            if (server?.status != resources.getString(R.string.active) && dashBoardviewModel.isMalwareProtect() && dashBoardviewModel.isEncrypted() && !(server?.type == DnsType.Doh.name && server?.name?.lowercase()?.contains("dnsflex") != false)) {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_disble_malware_protect_encryption))
                return
            }

            // With encryption on, only Doh servers can be activated; CustomDoh is blocked here as
            // well.
            if (server?.status != resources.getString(R.string.active) && dashBoardviewModel.isEncrypted() && server?.type != DnsType.Doh.name) {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_encrypt_disable_first))
                return
            }

            // Applies whatever the status is. Doh is exempt because its activation builds the URL
            // from hostName, not from the IPv4 address.
            if (server?.addressV4.isNullOrEmpty() && server?.type != DnsType.Doh.name) {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_server_down))
                return
            }

            if (NetworkHelper.isNetworkConnected(this)) {

                // Doh and CustomDoh go through DnsVpnService via updateVpnState. Every other type
                // goes through AdVpnService in toggleVpn.
                if (server?.type == DnsType.Doh.name || server?.type == DnsType.CustomDoh.name) {
                    val status = AdVpnService.vpnStatus
                    binding.progressBarCenter.visibility = View.VISIBLE
                    UiHelper.lockWindow(window)
                    if (server?.status != resources.getString(R.string.active)) {
                        // If AdVpnService reports code 1, it is sent STOP first, and the DoH start
                        // runs 3 seconds later. actionPending stops the broadcasts in between from
                        // finishing the flow.
                        if (status == 1) {
                            actionPending = true
                            val intent = Intent(this, AdVpnService::class.java)
                            intent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
                            startService(intent)
                            Handler(Looper.getMainLooper()).postDelayed({ updateVpnState() }, 3000)
                        } else {
                            // If DnsVpnService is running, it is stopped and vpnState becomes
                            // NOT_RUNNING. After 1.5 seconds, updateVpnState sees NOT_RUNNING and
                            // calls testConnectionAndStart.
                            if (vpnState == VpnState.RUNNING) {
                                vpnState = stopDnsVpn()
                                actionPending = true
                                Handler(Looper.getMainLooper()).postDelayed({ updateVpnState() }, 1500)
                            } else {
                                // Runs at once: PAUSED resumes the service, and NOT_RUNNING or
                                // STARTING starts it.
                                updateVpnState()
                            }
                        }
                    } else {
                        // Deactivating an active DoH server only sends STOP. The progress bar and
                        // window lock are cleared later, by syncStateUi reacting to the
                        // VPN_INACTIVE broadcast.
                        vpnState = stopDnsVpn()
                    }
                } else {
                    binding.progressBarCenter.visibility = View.VISIBLE
                    // A running DnsVpnService is stopped first, and toggleVpn waits 1.5 seconds so
                    // the two VPNs do not overlap.
                    if (vpnState == VpnState.RUNNING) {
                        actionPending = true
                        vpnState = stopDnsVpn()
                        Handler(Looper.getMainLooper()).postDelayed({ toggleVpn() }, 1500)
                    } else {
                        toggleVpn()
                    }
                }
            } else {
                UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.network_error_msg))
            }
        }

    }

    /**
     * Saves the server as active and applies the DNS config on every branch, then calls
     * stopOrRequestVpn 3 seconds later. The only extra step is for a not-active server while
     * AdVpnService reports code 1: STOP is sent first and actionPending is set.
     */
    fun toggleVpn() {
        UiHelper.lockWindow(window)
        val status = AdVpnService.vpnStatus
        if (status == 1) {
            if (server?.status != resources.getString(R.string.active)) {
                actionPending = true
                Log.d(logTag, "onClick: str id status =$status")
                val intent = Intent(this, AdVpnService::class.java)
                intent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
                startService(intent)
                dnsViewModel.setActiveServer(server!!)
                dashBoardviewModel.applyDnsConfig(true)
                Handler(Looper.getMainLooper()).postDelayed({ stopOrRequestVpn() }, 3000)
            } else {
                dnsViewModel.setActiveServer(server!!)
                dashBoardviewModel.applyDnsConfig(true)
                Handler(Looper.getMainLooper()).postDelayed({ stopOrRequestVpn() }, 3000)
            }
        } else {
            dnsViewModel.setActiveServer(server!!)
            dashBoardviewModel.applyDnsConfig(true)
            Handler(Looper.getMainLooper()).postDelayed({ stopOrRequestVpn() }, 3000)
        }
    }

    /**
     * After the permission step, control reaches onActivityResult with request code 1, which sends
     * START to AdVpnService.
     */
    fun stopOrRequestVpn() {
        // Stops AdVpnService unless it reports status 6; otherwise asks for the VPN permission
        if (AdVpnService.vpnStatus != 6) {
            val intent = Intent(this, AdVpnService::class.java)
            intent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
            startService(intent)
        } else {
            requestVpnPermission()
        }
    }

    fun requestVpnPermission() {
        // prepare returns null when VPN consent has already been given. In that case
        // onActivityResult is called directly with RESULT_OK, so both paths end in the same start
        // code.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 1)
        } else {
            onActivityResult(1, RESULT_OK, null)
        }
    }

    /**
     * Request code 1 belongs to the AdVpnService flow and 1234 to the DnsVpnService flow started
     * by startVpnServiceDirect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        Log.d(logTag, "onActivityResult: Received result=$resultCode for request=$requestCode")
        super.onActivityResult(requestCode, resultCode, resultIntent)
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.could_not_configure_vpn_service, Toast.LENGTH_LONG).show()
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val intent = Intent(this, AdVpnService::class.java)
            intent.putExtra("COMMAND", ServiceCommand.START.ordinal)
            // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there. The intent opens the dashboard and is handed to the service as
            // NOTIFICATION_INTENT.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, DashboardActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, DashboardActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            intent.putExtra("NOTIFICATION_INTENT", pendingIntent)
            // From Android 8, a service started this way must call startForeground soon after it
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }
        // When consent is given, it is saved and startVpnServiceDirect runs again, this time
        // taking the already-granted branch. When it is refused, the UI is just brought into line
        // with the current vpnState.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            preferenceStore(this).setVpnPermissionGranted(true)
            startVpnServiceDirect()
        } else if (requestCode == 1234) {
            syncStateUi()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Returns NOT_RUNNING at once without waiting for the service; callers assign the result to
     * vpnState.
     */
    private fun stopDnsVpn(): VpnState {
        DnsVpnService.sendCommand(this, VpnAction.STOP)
        return VpnState.NOT_RUNNING
    }


    /**
     * Maps the current state to the next action: RUNNING is stopped, and every other state goes
     * through testConnectionAndStart.
     */
    fun updateVpnState() {
        vpnState = when (vpnState) {
            VpnState.RUNNING -> stopDnsVpn()
            VpnState.PAUSED -> testConnectionAndStart()
            VpnState.NOT_RUNNING -> testConnectionAndStart()
            VpnState.STARTING -> testConnectionAndStart()
        }
    }

    fun testConnectionAndStart(): VpnState {
        dashBoardviewModel.addServer("test", "https://" + server!!.hostName, "") { testDnsServer ->
            val serverConfig = preferenceStore(this).toDnsServerConfig(testDnsServer)
            val store = preferenceStore(this)
            store.edit {
                store.setServerInformation(serverConfig.serverInformation)
            }
            // Reads vpnState when the callback runs. If updateVpnState has already stored the
            // STARTING return value by then, the else branch is taken and the service is started
            // directly.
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
                    startVpnServiceDirect()
                    VpnState.STARTING
                }
            }
            // For STARTING this does nothing; the UI then waits for the VPN_ACTIVE broadcast to
            // finish.
            syncStateUi()
        }
        return VpnState.STARTING
    }

    /**
     * Applies vpnState to the UI. STARTING is a no-op. RUNNING stops NodeService, marks DNS as
     * connected with type Doh, saves the active server and reports success. Every other state
     * restarts NodeService and marks DNS as disconnected with type Node, unless a stop is still
     * pending.
     */
    fun syncStateUi() {
        when (vpnState) {
            VpnState.STARTING -> {}
            VpnState.RUNNING -> {
                dispatchServiceAction(ServiceAction.STOP)
                binding.progressBarCenter.visibility = View.GONE
                dashBoardviewModel.setDnsConnected(true)
                dashBoardviewModel.setConnectedServerType(DnsType.Doh.name)
                UiHelper.unlockWindow(window)
                // This is the only place actionPending is cleared.
                if (actionPending) {
                    actionPending = false
                }
                dnsViewModel.setActiveServer(server!!)
                showMessageOnce(resources.getString(R.string.active_slot_successfully))
            }
            VpnState.PAUSED -> {
                // Returns early while a stop is pending. Otherwise the stop meant to precede a new
                // start would end the flow and leave for the dashboard too soon.
                if (actionPending) return
                dispatchServiceAction(ServiceAction.START)
                binding.progressBarCenter.visibility = View.GONE
                dashBoardviewModel.setDnsConnected(false)
                dashBoardviewModel.setConnectedServerType(DnsType.Node.name)
                UiHelper.unlockWindow(window)
                showMessageOnce(resources.getString(R.string.deactivate_slot_successfully))
            }
            else -> {
                if (actionPending) return
                dashBoardviewModel.setDnsConnected(false)
                dashBoardviewModel.setConnectedServerType(DnsType.Node.name)
                dispatchServiceAction(ServiceAction.START)
                binding.progressBarCenter.visibility = View.GONE
                UiHelper.unlockWindow(window)
                showMessageOnce(resources.getString(R.string.deactivate_slot_successfully))
            }
        }
    }


    /**
     * Only the first call does anything. Three seconds later it opens the dashboard as a fresh
     * task and finishes this activity.
     */
    fun showMessageOnce(msg: String) {
        if (messageShownCount == 0) {
            messageShownCount++
            UiHelper.showSnackbar(binding.rootLayout, msg, this)
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d(logTag, "onClick: Activate Dashboard")
                val dashboardIntent = Intent(this, DashboardActivity::class.java)
                // NEW_TASK together with CLEAR_TASK empties the back stack, so the dashboard
                // becomes the only activity.
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(dashboardIntent)
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }, 3000)
        }
    }



    /**
     * When the stored flag says consent was given, the service starts directly. Otherwise a null
     * from prepare means consent already exists, so the service starts and the flag is saved; a
     * non-null intent is launched to ask the user.
     */
    private fun startVpnServiceDirect() {
        if (preferenceStore(this).isVpnPermissionGranted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, DnsVpnService::class.java))
            } else {
                startService(Intent(this, DnsVpnService::class.java))
            }
        } else {
            val prepare: Intent? = VpnService.prepare(this)
            // NO_HISTORY keeps the consent screen off the back stack.
            prepare?.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            if (prepare == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, DnsVpnService::class.java))
                } else {
                    startService(Intent(this, DnsVpnService::class.java))
                }
                preferenceStore(this).setVpnPermissionGranted(true)
            } else {
                // The VPN is marked prepared once the user consents, in onActivityResult.
                startActivityForResult(prepare, 1234)
            }
        }
    }

    private val vpnUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the extra is missing, the fallback is a resource id, which is neither 0 nor 6, so
            // handleVpnStatus ignores it.
            handleVpnStatus(intent.getIntExtra("VPN_STATUS", R.string.notification_stopped))
        }
    }

    /**
     * Only codes 0 and 6 are handled; all others are ignored. Each handled code runs at most once
     * per instance because of its counter.
     */
    private fun handleVpnStatus(status: Int) {
        when (status) {
            0 -> {
                // Code 0: shows the activation message, marks DNS connected as type Public, stops
                // NodeService and returns to the dashboard after 3 seconds.
                if (activateSlotCount == 0) {
                    activateSlotCount++
                    binding.progressBarCenter.visibility = View.GONE
                    UiHelper.showSnackbar(
                        binding.rootLayout,
                        resources.getString(R.string.active_slot_successfully),
                        this
                    )

                    dashBoardviewModel.setDnsConnected(true)
                    dashBoardviewModel.setConnectedServerType(DnsType.Public.name)
                    dispatchServiceAction(ServiceAction.STOP)

                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.d(logTag, "onClick: Activate Dashboard")
                        val dashboardIntent = Intent(this, DashboardActivity::class.java)
                        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(dashboardIntent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }, 3000)
                }

            }

            6 -> {
                // Code 6 is skipped while actionPending is set, so the STOP sent by toggleVpn does
                // not count as a finished deactivation.
                if (deactivateSlotCount == 0 && !actionPending) {
                    deactivateSlotCount++
                    dnsViewModel.setActiveServer(server!!)
                    dashBoardviewModel.applyDnsConfig(true)
                    binding.progressBarCenter.visibility = View.GONE
                    dashBoardviewModel.setDnsConnected(false)
                    dashBoardviewModel.setConnectedServerType(DnsType.Node.name)
                    // NodeService is restarted only when DnsVpnService is not running, so the two
                    // do not run at once.
                    if (vpnState != VpnState.RUNNING) {
                        dispatchServiceAction(ServiceAction.START)
                    }
                    UiHelper.showSnackbar(
                        binding.rootLayout,
                        resources.getString(R.string.deactivate_slot_successfully),
                        this
                    )
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.d(logTag, "onClick: Activate Dashboard")
                        val dashboardIntent = Intent(this, DashboardActivity::class.java)
                        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(dashboardIntent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }, 3000)
                }
            }
        }
    }

    /**
     * Both receivers are registered here and released in onPause, so broadcasts sent while the
     * activity is in the background are missed. vpnState keeps its last value until the next
     * broadcast.
     */
    override fun onResume() {
        super.onResume()
        // AdVpnService status codes arrive through LocalBroadcastManager on this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnUpdateReceiver, IntentFilter("org.jak_linux.dns66.VPN_UPDATE_STATUS"))
        // The four DnsVpnService actions each set vpnState, and every intent with an action then
        // runs syncStateUi.
        intentFilterReceiver = registerActionReceiver(
            this, listOf("com.renritix.VPN_ACTIVE", "com.renritix.VPN_INACTIVE", "com.renritix.VPN_PAUSED", "com.renritix.VPN_RESUME")
        ) { intent ->
            Log.d(logTag, "onCreate: intent =" + Gson().toJson(intent))
            if (intent != null && intent.action != null) {
                intent.action?.let{
                    when(it){
                        "com.renritix.VPN_ACTIVE" -> {
                            vpnState = VpnState.RUNNING
                            Log.d(logTag, "VPN_ACTIVE")
                        }

                        "com.renritix.VPN_INACTIVE" -> {
                            vpnState = VpnState.NOT_RUNNING
                            Log.d(logTag, "VPN_INACTIVE")
                        }

                        "com.renritix.VPN_PAUSED" -> {
                            vpnState = VpnState.PAUSED
                            Log.d(logTag, "VPN_PAUSED")
                        }

                        "com.renritix.VPN_RESUME" -> {
                            // A resume is treated the same as becoming active.
                            vpnState = VpnState.RUNNING
                            Log.d(logTag, "VPN_RESUME")
                        }
                    }
                }
                syncStateUi()
            }
        }
    }

    /**
     * Fills the detail labels from server. Edit and delete are shown only for Custom and CustomDoh
     * servers.
     */
    private fun updateServerDetails() {
        binding.tvServerNameValue.setText(server?.name)
        binding.tvServerHostNameValue.setText(server?.hostName)
        if (server?.type == DnsType.Custom.name || server?.type == DnsType.CustomDoh.name) {
            binding.ivEdits.visibility = View.VISIBLE
            binding.ivDelete.visibility = View.VISIBLE
        } else {
            binding.ivEdits.visibility = View.GONE
            binding.ivDelete.visibility = View.GONE
        }
        // The IPv4 address is preferred. With an empty or null IPv4, the IPv6 value is shown, and
        // null text ends up as "na" through the checks below.
        if (server?.addressV4?.isNotEmpty() == true) {
            binding.tvServerAddressValue.setText(server?.addressV4)
        } else {
            binding.tvServerAddressValue.setText(server?.addressV6)
        }
        // Port 0 is shown as "na". A null server gives the string "null", because toString is
        // called on the null Int.
        if (server?.port == 0) {
            binding.tvServerPortValue.setText(resources.getString(R.string.na))
        } else {
            binding.tvServerPortValue.setText(server?.port.toString())
        }
        binding.tvServerStatusValue.setText(server?.status)
        binding.tvServerProtocolValue.setText(server?.protocol)
        // The button shows "deactivate" for the active server and "activate" otherwise.
        if (server?.status == resources.getString(R.string.active)) {
            binding.btnActive.setText(resources.getString(R.string.deactivate))
        } else {
            binding.btnActive.setText(resources.getString(R.string.activate))
        }
        // These checks run after every setText, so empty or null values from any field fall back
        // to "na".
        if (binding.tvServerNameValue.getText().length == 0) {
            binding.tvServerNameValue.setText(resources.getString(R.string.na))
        }
        if (binding.tvServerHostNameValue.getText().length == 0) {
            binding.tvServerHostNameValue.setText(resources.getString(R.string.na))
        }
        if (binding.tvServerAddressValue.getText().length == 0) {
            binding.tvServerAddressValue.setText(resources.getString(R.string.na))
        }
        if (binding.tvServerPortValue.getText().length == 0) {
            binding.tvServerPortValue.setText(resources.getString(R.string.na))
        }
        if (binding.tvServerStatusValue.getText().length == 0) {
            binding.tvServerStatusValue.setText(resources.getString(R.string.na))
        }
        if (binding.tvServerProtocolValue.getText().length == 0) {
            binding.tvServerProtocolValue.setText(resources.getString(R.string.na))
        }
    }

    /**
     * Loading locks the window and Error unlocks it with an error message. Success shows a
     * snackbar, then reopens the dashboard as a new task after show_snack_duration milliseconds.
     */
    fun deleteServer(key: String) {
        dnsViewModel.deleteCustomServer(key) {
            when (it) {
                is Resource.Success -> {
                    UiHelper.showSnackbar(binding.rootLayout, resources.getString(R.string.msg_server_delete_successfully), this)

                    Handler(Looper.getMainLooper()).postDelayed(Runnable { // Actions to perform after the delay
                        Log.d(logTag, "onClick: Activate Dashboard")
                        val dashboardIntent = Intent(this, DashboardActivity::class.java)
                        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(dashboardIntent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, resources.getInteger(R.integer.show_snack_duration).toLong())


                }
                is Resource.Error -> {
                    UiHelper.unlockWindow(window)
                    UiHelper.showErrorSnackbar(binding.rootLayout, resources.getString(R.string.error_msg))
                }
                Resource.Loading -> {UiHelper.lockWindow(window)}
            }
        }
    }

    private fun dispatchServiceAction(action: ServiceAction) {
        // START is sent to NodeService only when the node is not started, and STOP only when it
        // is. Any other combination does nothing.
        if (!dashBoardviewModel.isNodeStarted() && action.name == ServiceAction.START.name) {
            startNodeService(action)
        } else if (dashBoardviewModel.isNodeStarted() && action.name == ServiceAction.STOP.name) {
            startNodeService(action)
        }
    }

    private fun startNodeService(action: ServiceAction) {
        // The ServiceAction name travels as the intent action; NodeService is started in the
        // foreground from Android 8.
        val serviceIntent = Intent(this, NodeService::class.java)
        serviceIntent.action = action.name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(logTag, "actionOnService: Start foreGround service action=" + serviceIntent.action)
            startForegroundService(serviceIntent)
        } else {
            Log.d(logTag, "actionOnService: StartService action=" + serviceIntent.action)
            startService(serviceIntent)
        }
    }

    /**
     * Releases the same receivers as onPause. Since onStop always follows onPause, the release
     * runs a second time here.
     */
    override fun onStop() {
        super.onStop()
        intentFilterReceiver?.let { unregisterSafely(this, it) }
        vpnUpdateReceiver?.let { unregisterSafely(this, it) }
    }

    /**
     * Pairs with the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        intentFilterReceiver?.let { unregisterSafely(this, it) }
        vpnUpdateReceiver?.let { unregisterSafely(this, it) }
    }
}
