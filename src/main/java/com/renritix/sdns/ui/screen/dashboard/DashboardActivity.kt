/*
 * Runs the dashboard that turns DNS protection on and off through two VPN services and keeps the
 * screen in step with them. AdVpnService is driven by COMMAND intents and reports an integer
 * status through its static vpnStatus and a local broadcast. DnsVpnService gets commands and
 * reports through com.renritix.VPN_* broadcasts, which are kept in serviceState. The power button,
 * the three switches and both receivers lead to updateStatus or syncServiceState, which redraw,
 * record the connection in DashboardViewModel and start or stop NodeService. startPending,
 * stopPending and retryCount carry stop-then-start restarts across asynchronous callbacks.
 */
package com.renritix.sdns.ui.screen.dashboard

import android.app.AlarmManager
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
import android.provider.Settings
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.renritix.R
import com.renritix.preferenceStore
import com.renritix.registerActionReceiver
import com.renritix.unregisterSafely
import com.renritix.sdns.service.AlertReceiver
import com.renritix.sdns.service.NodeService
import com.renritix.sdns.ui.screen.dnschanger.DnsChangerActivity
import com.renritix.sdns.ui.screen.dnschanger.ServerSpeedActivity
import com.renritix.sdns.ui.screen.setting.SettingActivity
import com.renritix.sdns.vpn.vpnservice.AdVpnService
import com.renritix.service.DnsVpnService
import action.VpnAction
import command.ServiceCommand
import dashboard.DashboardViewModel
import resource.Resource
import app.databinding.ActivityDashboardBinding
import model.DnsType
import model.ServiceAction
import services.ServiceUtils
import com.google.android.play.core.install.model.AppUpdateType
import app.core.AppUpdater
import app.core.NetworkHelper
import util.UiUtils
import v8.DnsViewModel

class DashboardActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Last known state of DnsVpnService. RUNNING, PAUSED and NOT_RUNNING come from the VPN_*
     * broadcasts or from the running-service check in onResume. STARTING is set only by this
     * screen while connectToServer brings the service up, and syncServiceState ignores it.
     */
    enum class ConnectionState {
        NOT_RUNNING,
        STARTING,
        RUNNING,
        PAUSED
    }


    private lateinit var binding: ActivityDashboardBinding
    private lateinit var dnsViewModel: DnsViewModel
    private lateinit var dashboardViewModel: DashboardViewModel


    /**
     * Set before the stop that begins a restart. While it is true, a status 6 from AdVpnService
     * triggers one retry start instead of drawing the off state. Status 1, or syncServiceState in
     * RUNNING, clears it.
     */
    private var startPending = false

    /**
     * Limits the restart in updateStatus to one attempt. At 0 a retry is allowed, the retry raises
     * it to 1, and it returns to 0 only when status 1 arrives with startPending set.
     */
    private var retryCount = 0

    /**
     * Set before a stop that will be followed by a new connection, so the off state and
     * NodeService start that status 6 would trigger are skipped. Status 1, or syncServiceState in
     * RUNNING, clears it.
     */
    private var stopPending = false

    private lateinit var appUpdater: AppUpdater

    /**
     * Receiver for the DnsVpnService action broadcasts. Each onResume creates it and onPause
     * unregisters it, so it is null until the first resume.
     */
    private var vpnStatusReceiver: BroadcastReceiver? = null
    /**
     * A local record only: it changes when broadcasts arrive, when onResume checks whether
     * DnsVpnService runs, and when this screen sends a command.
     */
    private var serviceState = ConnectionState.NOT_RUNNING
    private val vpnStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing VPN_STATUS extra falls back to a string resource id. updateStatus acts
            // only on 1 and 6, so any other value leaves the screen unchanged.
            val status: Int =
                intent.getIntExtra("VPN_STATUS", R.string.notification_stopped)
            updateStatus(status)
        }
    }
    companion object {
        // Helper method for instantiating an intent of this type (reduces boilerplate)
        fun createIntent(context: Context, appExtras: Bundle? = null): Intent {
            // Extras are copied only when a bundle is given; otherwise the intent carries none.
            return Intent(context, DashboardActivity::class.java).also { if (appExtras != null) it.putExtras(appExtras) }
        }
    }

    private fun showNotificationDialog() {
        // The shown flag is written while the dialog is built, before the user picks a button, so
        // closing it either way counts as shown.
        dashboardViewModel.setNotificationSettingShow(true)
        val nDialog: Dialog
        nDialog = Dialog(this,R.style.DialogTheme)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_notification_setting, null)
        val ivNotificationSetting = dialogView.findViewById<ImageView>(R.id.ivNotificationSetting)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        val tvOk = dialogView.findViewById<TextView>(R.id.tvOk)
        Glide.with(this).asGif().load(R.drawable.gif_on_off).into(ivNotificationSetting)
        nDialog.setContentView(dialogView)
        // Outside taps do not close the dialog; only Cancel or OK close it, and both dismiss it.
        nDialog.setCanceledOnTouchOutside(false)
        nDialog.show()

        tvCancel.setOnClickListener{ dismissDialog(nDialog,it)}

        tvOk.setOnClickListener {openNotificationSettings(nDialog, this , it)}

    }

    private fun dismissDialog(nDialog: Dialog, view: View?) {
        nDialog.dismiss()
    }

    /**
     * Closes the dialog and opens the system notification settings for this app. From Android O
     * the standard action is used, with package and channel extras; earlier versions get the
     * literal action string. The app_package and app_uid extras are added on every version.
     */
    private fun openNotificationSettings(nDialog: Dialog, activity: DashboardActivity, view: View?) {
        nDialog.dismiss()
        val intent = Intent()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "SECURE DNS SERVICE")
            } else {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        }

        intent.putExtra("app_package", activity.packageName)
        intent.putExtra("app_uid", activity.applicationInfo.uid)

        activity.startActivity(intent)
    }

    /**
     * Any change to the parental switch is refused while malware protection is on: the switch is
     * forced off and a snackbar explains why. Otherwise the choice is stored and the connection
     * refreshed, so the new DNS config takes effect.
     */
    fun onParentalControlChanged( buttonView: CompoundButton, isChecked:Boolean){

        if(dashboardViewModel.isMalwareProtect()){
            binding.switchParentalControl.isChecked = false
            updateSwitchBackground(binding.switchParentalControl)
            UiUtils.showSnackbar(binding.cvRoot, resources.getString(R.string.error_disbale_malware_protect))

        }else{
            dashboardViewModel.setParentalControl(isChecked)
            updateSwitchBackground(binding.switchParentalControl)
            refreshConnection()
        }
    }

    /**
     * Mirror of onParentalControlChanged. While parental control is on, a change is refused and
     * the switch forced off; otherwise the setting is stored and the connection refreshed.
     */
    fun onMalwareControlChanged( buttonView: CompoundButton, isChecked:Boolean){
        // The guard reads isParentalControl, the same flag init uses to restore the parental switch.
        if (dashboardViewModel.isParentalControl()){
            binding.switchMalwareControl.isChecked = false
            updateSwitchBackground(binding.switchMalwareControl)
            UiUtils.showSnackbar(binding.cvRoot,resources.getString(R.string.error_disble_parent_control))
        }else{
            dashboardViewModel.setMalwareProtect(isChecked)
            updateSwitchBackground(binding.switchMalwareControl)
            refreshConnection()
        }

    }

    /**
     * Stores the choice with no guard and refreshes the connection. init restores this switch from
     * isEncrypted.
     */
    fun onEncryptionChanged( buttonView: CompoundButton, isChecked:Boolean){
        dashboardViewModel.setEncryptEnabled(isChecked)
        refreshConnection()
    }

    /**
     * A step on the AdVpnService start path. With no stored servers, the servers are fetched
     * first; then VPN consent is requested. An error shows the error state, and Loading results
     * are ignored, as in the other Resource callbacks here.
     */
    private fun checkServer() {
        dnsViewModel.getServerList { resource ->
            when(resource){
                is Resource.Success->{
                    if(resource.data.isEmpty()) {
                        fetchDnsServers()
                    }else{
                        requestVpnPermission()}
                }

                is Resource.Error->{
                    showErrorState()
                }

                is Resource.Loading->{

                }
            }
        }
    }

    /**
     * Draws the disconnected look: it stops every animation, switches the images to their off
     * versions and hides the two rotating rings.
     */
    protected fun showOffState() {
        UiUtils.setStatusBarOff(window)
        binding.ivDns.clearAnimation()
        binding.ivFullRound.setBackgroundResource(R.drawable.img_full_round_off)
        binding.ivFullRound.clearAnimation()
        binding.ivDns.setImageResource(R.drawable.img_dns_off)
        binding.ivPower.setImageResource(R.drawable.ic_off)
        binding.ivRotateAnticlockwise.clearAnimation()
        binding.ivRotateClockwise.clearAnimation()
        binding.ivRotateAnticlockwise.setVisibility(View.GONE)
        binding.ivRotateClockwise.setVisibility(View.GONE)
    }

    private fun connectToServer(dnsServer: com.renritix.sdns.data.entity.DnsServer): ConnectionState {
        dashboardViewModel.addServer("test","https://"+dnsServer.hostName, ""){
            val serverConfig = preferenceStore(this).toDnsServerConfig(it)
            val store = preferenceStore(this)
            store.edit { store.setServerInformation(serverConfig.serverInformation) }
            when(serviceState){
                ConnectionState.RUNNING->{
                    DnsVpnService.sendCommand(this, VpnAction.STOP)
                    serviceState = ConnectionState.NOT_RUNNING

                }
                ConnectionState.PAUSED->{
                    DnsVpnService.sendCommand(this, VpnAction.PAUSE_RESUME)
                    serviceState = ConnectionState.STARTING

                }
                else->{
                    startVpnIfPermitted()
                    serviceState = ConnectionState.STARTING
                }
            }
            // Redraws from the state just set. For STARTING, syncServiceState does nothing; for
            // NOT_RUNNING it draws the off state unless stopPending is set.
            syncServiceState()
        }
        return ConnectionState.STARTING
    }

    /**
     * Sends STOP and returns NOT_RUNNING at once for the caller to store, without waiting for the
     * VPN_INACTIVE broadcast.
     */
    private fun stopVpn() : ConnectionState {
        DnsVpnService.sendCommand(this,VpnAction.STOP)
        return ConnectionState.NOT_RUNNING
    }

    /**
     * Used when a server lookup or a start fails. It sets the status text to not connected, hides
     * the server name, draws the off look, then shows a snackbar.
     */
    fun showErrorState() {
        binding.tvStatus.text = resources.getString(R.string.not_connect)
        binding.tvCurrentServer.visibility = View.INVISIBLE
        showOffState()
        UiUtils.showSnackbar(binding.cvRoot,resources.getString(R.string.error_msg))
    }


    /**
     * Called only when the stored server list is empty. A successful fetch goes straight to the
     * consent request without checking the list again.
     */
    private fun fetchDnsServers() {
        dnsViewModel.getDnsServerApi {resource ->
            when (resource) {
                is Resource.Success -> {
                    requestVpnPermission()
                }
                is Resource.Error -> {
                    showErrorState()
                }
                is Resource.Loading -> {
                }
            }

        }
    }

    /**
     * Reapplies settings after a switch change by restarting whichever service is active. For DoH,
     * SecureDoh and CustomDoh servers, the running service is stopped with stopPending set, and
     * 1.5 s later applyDnsServer starts DnsVpnService; if neither service runs, nothing is
     * started. For other types, the DNS config is applied and AdVpnService is restarted when a
     * service is running; otherwise the config is only applied. With no network, only a snackbar
     * is shown.
     */
    private fun refreshConnection() {

        if (NetworkHelper.isNetworkConnected(this)) {
            dashboardViewModel.getActiveServer { resource ->
                when (resource) {
                    is Resource.Success -> {
                       if(resource.data.type == DnsType.Doh.name || resource.data.type == DnsType.SecureDoh.name || resource.data.type == DnsType.CustomDoh.name) {
                           // DnsVpnService is checked before AdVpnService, so when both report
                           // running, only DnsVpnService is stopped here.
                           if(serviceState == ConnectionState.RUNNING){
                               showVpnOnState()
                               setStopPending(true)
                               serviceState = stopVpn()
                               // stopVpn has already set serviceState to NOT_RUNNING, so unless a
                               // broadcast changes it within the 1.5 s, applyDnsServer goes to
                               // connectToServer.
                               Handler(Looper.getMainLooper()).postDelayed({
                                   applyDnsServer(resource.data)
                               }, 1500)
                           }
                           else if(AdVpnService.vpnStatus == 1) {
                               showVpnOnState()
                               setStopPending(true)
                               val startIntent = Intent(this, AdVpnService::class.java)
                               startIntent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
                               startService(startIntent)
                               Handler(Looper.getMainLooper()).postDelayed({
                                   applyDnsServer(resource.data)
                               }, 1500)
                           }

                       }else{
                            // Restart of AdVpnService, where startPending makes the coming status
                            // 6 retry a start. Trace: startStopService sees status 1, not 6, and
                            // sends STOP. Status 6 then arrives with startPending set and
                            // retryCount 0, so updateStatus applies the DNS config and after 1 s
                            // calls startStopService. That call now sees 6 and runs checkServer to
                            // start again.
                            if(AdVpnService.vpnStatus == 1) {
                                showVpnOnState()
                                setStartPending(true)
                                startStopService()
                            }else if(serviceState == ConnectionState.RUNNING){
                                showVpnOnState()
                                setStopPending(true)
                                serviceState = stopVpn()
                                dashboardViewModel.applyDnsConfig()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    startStopService()
                                }, 1500)

                            }else{
                                // No service is running, so the new config is only stored for the
                                // next start.
                                dashboardViewModel.applyDnsConfig()
                            }
                        }
                    }
                    is Resource.Error -> {
                        // The active server could not be read: the on look is kept without
                        // animation and an error snackbar is shown.
                        showVpnOnStatic()
                        UiUtils.showSnackbar(binding.cvRoot,resources.getString(R.string.error_msg))


                    }
                    is Resource.Loading -> {
                    }
                }

            }

        } else{
            UiUtils.showSnackbar(binding.cvRoot,resources.getString(R.string.network_error_msg))
        }
    }

    /**
     * Chooses by serviceState. RUNNING only stops, with no reconnect here; PAUSED and every other
     * state go to connectToServer, and its STARTING result is stored.
     */
    private fun applyDnsServer(server: com.renritix.sdns.data.entity.DnsServer) {
        serviceState =  when(serviceState){
            ConnectionState.RUNNING->{
                 stopVpn()
            }
            ConnectionState.PAUSED->{
                 connectToServer(server)
            }
            else->{
                 connectToServer(server)
            }
        }
    }

    /**
     * Public setters for the pending flags. refreshConnection calls them before it stops or
     * restarts a service.
     */
    fun setStopPending(pending: Boolean) {
        stopPending = pending
    }

    fun setStartPending(pending: Boolean) {
        startPending = pending
    }

    /**
     * Records that the alarm is set, then schedules an exact wall-clock wake-up that broadcasts to
     * AlertReceiver. Both branches use request code 1. From Android S the flag is FLAG_MUTABLE,
     * because a mutability flag is required there; before S it is FLAG_ONE_SHOT.
     */
    private fun scheduleAlarm() {

        dashboardViewModel.setAlarmSet(true)
        // The alarm goes off three hours from now
        val intervalThreeHours = 60 * 60 * 1000 * 3

        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val alertReceiverIntent = Intent(this, AlertReceiver::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + intervalThreeHours,
                PendingIntent.getBroadcast(
                    this,
                    1,
                    alertReceiverIntent,
                    PendingIntent.FLAG_MUTABLE
                )
            )

        }else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + intervalThreeHours,
                PendingIntent.getBroadcast(
                    this,
                    1,
                    alertReceiverIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            )

        }
    }


    /**
     * Animated look drawn before a connect or disconnect is sent. It shows the on images and
     * visible rings, fades in the DNS icon and starts three rotation animations. showVpnOnStatic
     * replaces it once status 1 arrives.
     */
    private fun showVpnOnState() {

        UiUtils.setStatusBarOn(window)
        binding.ivFullRound.setBackgroundResource(R.drawable.img_full_round_on)
        binding.ivDns.setImageResource(R.drawable.img_dns_on)
        binding.ivRotateAnticlockwise.visibility = View.VISIBLE
        binding.ivRotateClockwise.visibility = View.VISIBLE

        val fadeInAnim =
            AnimationUtils.loadAnimation(this, R.anim.animation_fade_in)
        binding.ivDns.startAnimation(fadeInAnim)
        val linearAnimForward =
            AnimationUtils.loadAnimation(this, R.anim.animation_circular_clockwise_1)
        binding.ivFullRound.startAnimation(linearAnimForward)
        val linearAnimBackward1 =
            AnimationUtils.loadAnimation(this, R.anim.animation_circular_anticlockwise)
        binding.ivRotateAnticlockwise.startAnimation(linearAnimBackward1)
        val linearAnimForward2 =
            AnimationUtils.loadAnimation(this, R.anim.animation_circular_clockwise_3)
        binding.ivRotateClockwise.startAnimation(linearAnimForward2)
    }

    /**
     * A null result from prepare means the app already holds VPN consent, so onActivityResult is
     * called directly with request 1 and RESULT_OK. Both paths then start AdVpnService from the
     * same place.
     */
    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 1)
        } else {
            onActivityResult(1, RESULT_OK, null)
        }
    }

    /**
     * Any status other than 6 sends a STOP; only status 6 leads to checkServer and a start.
     * An exception is shown as the error state.
     */
    private fun startStopService() {
        try {
            if(AdVpnService.vpnStatus != 6) {
                val startIntent = Intent(this, AdVpnService::class.java)
                startIntent.putExtra("COMMAND", ServiceCommand.STOP.ordinal)
                startService(startIntent)
            }else{
                checkServer()
            }
        } catch ( e : Exception ) {
            showErrorState()
        }
    }

    /**
     * Node mode starts DnsVpnService without VPN consent. Otherwise a non-null prepare result
     * launches the consent screen, and the answer arrives as request 1234. The granted flag is
     * written once the user consents.
     */
    private fun startVpnIfPermitted() {
        // runWithoutVpn skips both the consent check and the granted flag.
        if(preferenceStore(this).runWithoutVpn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, DnsVpnService::class.java))
            }else{
                startService(Intent(this, DnsVpnService::class.java))
            }
        }else {

            val vpnIntent = VpnService.prepare(this)
            // FLAG_ACTIVITY_NO_HISTORY keeps the consent screen out of the back stack. When
            // prepare returns null there is no intent to add it to.
            vpnIntent?.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            if (vpnIntent == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, DnsVpnService::class.java))
                }else{
                    startService(Intent(this, DnsVpnService::class.java))
                }
                // Also written when consent was already held, not only after the consent screen.
                preferenceStore(this).setVpnPermissionGranted(true)
            } else {
                startActivityForResult(vpnIntent, 1234)
            }
        }

    }

    /**
     * Starts NodeService when encryption is off. It goes through actionOnService, which, unlike
     * runServiceAction, leaves the node-started flag as it is, so a later
     * dispatchServiceAction(STOP) runs only if that flag was set elsewhere.
     */
    private fun startNodeIfIdle() {
        if(!dashboardViewModel.isEncrypted()) {
            actionOnService(this, ServiceAction.START)

        }
    }

    /**
     * Steady connected look: on images and power icon, with both rings visible and their rotation
     * cleared.
     */
    private fun showVpnOnStatic() {
        UiUtils.setStatusBarOff(window)
        binding. ivDns.clearAnimation()
        binding. ivRotateAnticlockwise.clearAnimation()
        binding. ivRotateClockwise.clearAnimation()

        binding.ivDns.setImageResource( R.drawable.img_dns_on)
        binding.ivFullRound.setBackgroundResource( R.drawable.img_full_round_on)
        binding.ivPower.setImageResource( R.drawable.ic_on)
        binding.ivRotateAnticlockwise.visibility = View.VISIBLE
        binding.ivRotateClockwise.visibility = View.VISIBLE
    }

    /**
     * The background follows isChecked at call time, so callers set isChecked first.
     */
    private fun updateSwitchBackground(switch: Switch){
        if(switch.isChecked){
            switch.setBackgroundResource(R.drawable.draw_back_switch_active)
        }else{
            switch.setBackgroundResource(R.drawable.draw_back_switch_unactive)
        }
    }

    /**
     * Redraws the screen for an AdVpnService status. startAlarm false, as onResume passes, skips
     * every NodeService action. startNode true, as syncServiceState passes, skips writing the
     * connected flag and server type, which the caller has already written. Any status other than
     * 1 or 6 does nothing.
     */
    private fun updateStatus(
        status: Int,
        startAlarm: Boolean = true,
        startNode: Boolean = false
    ) {
        // 1 shows the connected state, 6 the disconnected one
        when (status) {
            1 -> {
                // Status 1 ends a pending restart and resets retryCount, so a later restart can
                // retry once again.
                if(startPending){
                    retryCount = 0
                    startPending = false
                }
                if (stopPending) stopPending = false

                showVpnOnStatic()
                // Being connected stops NodeService, but dispatchServiceAction sends STOP only
                // when the node-started flag is set.
                if(startAlarm) dispatchServiceAction(ServiceAction.STOP)
                if(!startNode){
                    dashboardViewModel.setDnsConnected(true)
                    dashboardViewModel.setConnectedServerType(DnsType.Public.name)
                }
                binding.tvCurrentServer.visibility = View.VISIBLE
                binding.tvServerDetail.visibility = View.VISIBLE
                binding.layoutServerInfo.visibility = View.VISIBLE
                binding.tvStatus.text = resources.getString(R.string.connected)
                // The server name comes from the active server. DoH and SecureDoh show the host
                // name; every other type shows the IPv4 address.
                dnsViewModel.getActiveServer { resource ->
                    when (resource) {
                        is Resource.Success -> {
                            binding.tvCurrentServer.text =
                                resources.getString(R.string.current_server_renritix_doh,resource.data.name)
                            if(resource.data.type == DnsType.Doh.name || resource.data.type == DnsType.SecureDoh.name)
                                binding.tvServerDetail.text =
                                    resources.getString(R.string.detail, resource.data.hostName)
                            else
                                binding.tvServerDetail.text =
                                    resources.getString(R.string.detail, resource.data.addressV4)
                        }
                        is Resource.Error -> {

                            showVpnOnStatic()
                            UiUtils.showSnackbar(binding.cvRoot,resources.getString(R.string.error_msg))


                        }
                        is Resource.Loading -> {
                        }
                    }

                }


            }
            6 -> {
                // A status 6 during a deliberate stop is ignored, so the animated look stays until
                // the new connection reports.
                if(!stopPending) {
                    if (!startPending) {
                        binding.tvStatus.text = resources.getString(R.string.not_connect)
                        binding.tvCurrentServer.visibility = View.INVISIBLE
                        binding.tvServerDetail.visibility = View.INVISIBLE
                        binding.layoutServerInfo.visibility = View.INVISIBLE
                        showOffState()
                        // START always passes the check in dispatchServiceAction, so NodeService
                        // starts whenever the off state is drawn with startAlarm set.
                        if(startAlarm) dispatchServiceAction(ServiceAction.START)
                        if(!startNode) {
                            dashboardViewModel.setDnsConnected(false)
                            dashboardViewModel.setConnectedServerType(DnsType.Node.name)
                        }
                    }else{
                        // Only the first 6 of a restart retries. Further 6s with startPending
                        // still set do nothing until status 1 resets retryCount. Example:
                        // retryCount goes from 0 to 1, the config is applied, and startStopService
                        // runs after 1 s.
                        if (retryCount == 0) {
                            retryCount++
                            dashboardViewModel.applyDnsConfig()
                            Handler(Looper.getMainLooper()).postDelayed({
                                startStopService()
                            }, 1000)

                        }

                    }
                }
            }
        }
    }

    /**
     * Matches the screen to serviceState but defers to AdVpnService: nothing is redrawn while its
     * status is 1. RUNNING records a Doh connection and draws status 1. PAUSED and NOT_RUNNING
     * record a Node type and draw status 6 unless stopPending is set. STARTING falls to the empty
     * else. Both updateStatus calls pass startNode true, so the values written here are not
     * overwritten with Public.
     */
    fun syncServiceState() {
        when (serviceState) {
            ConnectionState.RUNNING -> {
                // The pending flags are cleared even when AdVpnService reports 1 and nothing is
                // redrawn.
                if(startPending) startPending = false
                if(stopPending) stopPending = false
                if (AdVpnService.vpnStatus != 1) {
                   dashboardViewModel.setDnsConnected(true)
                    dashboardViewModel.setConnectedServerType(DnsType.Doh.name)
                    updateStatus(1, true, true)
                }
            }

            ConnectionState.PAUSED -> {
                if(!stopPending) {
                    if (AdVpnService.vpnStatus != 1) {
                        dashboardViewModel.setDnsConnected(false)
                        dashboardViewModel.setConnectedServerType(DnsType.Node.name)
                        updateStatus(6, true, true)
                    }
                }
            }

            ConnectionState.NOT_RUNNING -> {
                if(!stopPending) {
                    if (AdVpnService.vpnStatus != 1) {
                        dashboardViewModel.setDnsConnected(false)
                        dashboardViewModel.setConnectedServerType(DnsType.Node.name)
                        updateStatus(6, true, true)
                    }
                }
            }
            else -> {

            }
        }
    }


    /**
     * Runs once from onCreate, before bindListeners. Setting isChecked here fires no change
     * listener, so restoring saved switches does not call refreshConnection. The DNS config is
     * applied on the first launch only.
     */
    private fun init(){

        if(!dashboardViewModel.isFirstTimeSetData()) {
            dashboardViewModel.applyDnsConfig()
            dashboardViewModel.setFirstTimeSetData(true)
        }
        if(dashboardViewModel.isMalwareProtect()){
            binding.switchMalwareControl.isChecked = true
            updateSwitchBackground(binding.switchMalwareControl)
        }
        if(dashboardViewModel.isParentalControl()){
            binding.switchParentalControl.isChecked = true
            updateSwitchBackground(binding.switchParentalControl)
        }
        if (dashboardViewModel.isEncrypted()) {
            binding.switchStartOnBoot.isChecked = true
        }
        // The alarm is scheduled on each creation while DNS is not connected, reusing request code
        // 1.
        if(!dashboardViewModel.isDnsConnected())
            scheduleAlarm()
        if(!dashboardViewModel.isNotificationSettingShown()){
            showNotificationDialog()
        }
        // The device token is saved only while dnsViewModel reports it unsent, and the callback
        // result is ignored.
        if(!dnsViewModel.isDeviceTokenSent()){
            dashboardViewModel.saveDeviceToken { }

        }

        startNodeIfIdle()
    }

    /**
     * Two requests share this method. Request 1 is the AdVpnService consent, from
     * requestVpnPermission or its direct call; request 1234 is the DnsVpnService consent, from
     * startVpnIfPermitted.
     */
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request == 1 && result == RESULT_CANCELED) {
            // Notify the user that we could not start the service.
            Toast.makeText(this, R.string.could_not_configure_vpn_service, Toast.LENGTH_LONG).show()
        }
        if (request == 1 && result == RESULT_OK) {
            val nfIntent: PendingIntent
            // The PendingIntent reopens this screen and is passed to AdVpnService as
            // NOTIFICATION_INTENT. From Android S a mutability flag must be given, so FLAG_MUTABLE
            // is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                nfIntent = PendingIntent.getActivity(
                    this, 0,
                    Intent(this, DashboardActivity::class.java),  PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )

            }else{
                nfIntent = PendingIntent.getActivity(
                    this, 0,
                    Intent(this, DashboardActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            val startIntent = Intent(this, AdVpnService::class.java)
            startIntent.putExtra("COMMAND", ServiceCommand.START.ordinal)
            startIntent.putExtra("NOTIFICATION_INTENT", nfIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent)
            } else {
                startService(startIntent)
            }
        }
        if(request == 1234 && result == RESULT_OK) {
            preferenceStore(this).setVpnPermissionGranted(true)
            // Called again after consent. prepare now returns null, so the service starts and the
            // flag is written a second time.
            startVpnIfPermitted()
        } else if(request == 1234) {
            // Refused consent leaves serviceState as connectToServer set it, and the screen is
            // redrawn from that.
            syncServiceState()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The transition runs after the default back handling.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Power button. With a network, it draws the on look first and then toggles. An AdVpnService
     * at status 1 gets STOP after 2 s through startStopService, and a running DnsVpnService is
     * stopped after 1.5 s. Otherwise the active server decides: DoH, SecureDoh and CustomDoh start
     * DnsVpnService through applyDnsServer, and other types go to startStopService after 2 s.
     */
    override fun onClick(v: View) {
        if(v === binding.ivPower) {
            if (NetworkHelper.isNetworkConnected(this)) {
                binding.ivPower.setImageResource(R.drawable.ic_on)
                // The tag marks the on look for the check in bindListeners.
                binding.ivPower.tag =resources.getString(R.string.on)

                binding.ivDns.setImageResource( R.drawable.img_dns_on)
                showVpnOnState()
                if ((AdVpnService.vpnStatus == 1)) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        startStopService()
                    }, 2000)

                } else if(serviceState == ConnectionState.RUNNING){
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The state that stopVpn returns is not stored here; serviceState is left
                        // to the broadcast receiver.
                        stopVpn()
                    }, 1500)
                }else{
                    dashboardViewModel.getActiveServer { resource ->
                        when (resource) {
                            is Resource.Success -> {
                                if (resource.data.type == DnsType.Doh.name || resource.data.type == DnsType.SecureDoh.name) {
                                    applyDnsServer(resource.data)

                                } else if(resource.data.type == DnsType.CustomDoh.name){
                                    applyDnsServer(resource.data)
                                }else{
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        // startStopService starts only when vpnStatus is 6; any
                                        // other status sends STOP.
                                        startStopService()
                                    }, 2000)
                                }
                            }
                            is Resource.Error -> {
                                showVpnOnStatic()
                                UiUtils.showSnackbar(
                                    binding.cvRoot,
                                    resources.getString(R.string.error_msg)
                                )
                            }
                            is Resource.Loading -> {
                            }
                        }

                    }
                }
            } else{
                UiUtils.showSnackbar(binding.cvRoot,resources.getString(R.string.network_error_msg))
            }

        }else if(v === binding.layoutDnsChanger){
            startActivity(Intent(this, DnsChangerActivity::class.java))
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)

        }else if(v === binding.ivSetting){
            startActivity(Intent(this, SettingActivity::class.java))
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)

        }else if(v === binding.ivServerSpeed){
            startActivity(Intent(this, ServerSpeedActivity::class.java))
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        dashboardViewModel = ViewModelProvider(this)[DashboardViewModel::class.java]

        // IMMEDIATE update type. onResume forwards to it, and onDestroy unregisters its install
        // listener.
        appUpdater = AppUpdater(this, AppUpdateType.IMMEDIATE)

        init()
        bindListeners()

    }

    override fun onDestroy() {
        super.onDestroy()
        appUpdater.unregisterInstallListener()
    }

    /**
     * Redraws from AdVpnService's last status without sending NodeService actions. The receivers
     * registered here are removed in onPause.
     */
    override fun onResume() {
        super.onResume()
        appUpdater.onResume()
        updateStatus(AdVpnService.vpnStatus, false)
        // AdVpnService status arrives on this local broadcast action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            vpnStateReceiver,
            IntentFilter("org.jak_linux.dns66.VPN_UPDATE_STATUS")
        )

        vpnStatusReceiver = registerActionReceiver(this, listOf(
            "com.renritix.VPN_ACTIVE",
            "com.renritix.VPN_INACTIVE",
            "com.renritix.VPN_PAUSED",
            "com.renritix.VPN_RESUME"
        ), {
            if(it != null && it.action != null) {
                // VPN_ACTIVE and VPN_RESUME both map to RUNNING, and every handled action ends in
                // syncServiceState.
                when(it.action) {
                    "com.renritix.VPN_INACTIVE" -> {
                        serviceState = ConnectionState.NOT_RUNNING
                    }

                    "com.renritix.VPN_ACTIVE" -> {
                        serviceState = ConnectionState.RUNNING
                    }

                    "com.renritix.VPN_PAUSED" -> {
                        serviceState = ConnectionState.PAUSED
                    }

                    "com.renritix.VPN_RESUME" -> {
                        serviceState = ConnectionState.RUNNING
                    }
                }
                syncServiceState()
            }
        })

        // Broadcasts sent while this screen was paused never reached the receiver, so the state is
        // rebuilt from whether DnsVpnService runs and whether it is paused.
        serviceState = if(ServiceUtils.isServiceRunning(this, DnsVpnService::class.java)) {
            if(DnsVpnService.isPaused()) ConnectionState.PAUSED
            else ConnectionState.RUNNING
        } else {
            ConnectionState.NOT_RUNNING
        }

        syncServiceState()

    }

    override fun onPause() {
        super.onPause()
        // Both receivers are registered again in the next onResume.
        vpnStatusReceiver?.let { unregisterSafely(this, it) }

        unregisterSafely(this, vpnStateReceiver)
    }


    /**
     * Starts NodeService with the action name as the intent action; only startNodeIfIdle calls it.
     */
    private fun actionOnService(context: Context, action: ServiceAction) {
        val intent = Intent(context, NodeService::class.java).apply {
            this.action = action.name
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun dispatchServiceAction(action: ServiceAction) {
        // STOP is sent only when the node-started flag is set; START and every other action always
        // reach runServiceAction. The test compares names, so only STOP is held back.
        if (dashboardViewModel.isNodeStarted() || action.name != ServiceAction.STOP.name) {
            runServiceAction(action)
        }
    }

    private fun runServiceAction(action: ServiceAction) {

        // START and STOP write the node-started flag before they send the intent, so
        // dispatchServiceAction sees the new value at once; other actions do nothing.
        when (action) {
            ServiceAction.START -> {
                dashboardViewModel.setNodeStarted(true)
                val intent = Intent(this, NodeService::class.java).apply {
                    this.action = action.name
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
            ServiceAction.STOP -> {
                dashboardViewModel.setNodeStarted(false)
                val intent = Intent(this, NodeService::class.java).apply {
                    this.action = action.name
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
            else -> Unit
        }
    }

    private fun bindListeners() {
        binding.ivPower.setOnClickListener(this)
        binding.layoutDnsChanger.setOnClickListener(this)
        binding.ivSetting.setOnClickListener(this)
        binding.ivServerSpeed.setOnClickListener(this)

        // Replays the animated look if the power image already carries the on tag that onClick
        // sets.
        if(binding.ivPower?.tag ==resources.getString(R.string.on)){
            showVpnOnState()
        }
        // Each switch calls one handler that stores its setting and refreshes the connection.
        binding.switchParentalControl.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onParentalControlChanged(buttonView, isChecked)
        })
        binding.switchMalwareControl.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onMalwareControlChanged(buttonView, isChecked)
        })
        binding.switchStartOnBoot.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onEncryptionChanged(buttonView, isChecked)
        })
    }

}
