/*
 * Lets the user probe a DNS-over-HTTPS URL, save the result as the selected server, and start,
 * resume or stop the DNS VPN service from one button. detectDohServerTypes turns URLs into
 * upstream addresses through createHttpsUpstreamAddress and hands them to DetectTypesTask on a
 * background coroutine, which later passes a server entry to the callback. vpnState is the shared
 * state: clicks set it ahead of the service, and broadcasts and onResume overwrite it with what
 * the service reports before updateVpnIndicators relabels the button.
 */
package com.renritix.sdns.ui

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.renritix.R
import com.renritix.activity.PinActivity
import com.renritix.preferenceStore
import com.renritix.registerActionReceiver
import com.renritix.service.DnsVpnService
import com.renritix.unregisterSafely
import dialogs.LoadingDialog
import app.upstream.ServerEntry
import services.ServiceUtils
import helpers.log
import helpers.showInfoTextDialog
import https.HttpsDnsHandle
import https.HttpsUpstreamAddress
import https.RequestType
import https.ResponseType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import action.VpnAction

class CustomeActivity : AppCompatActivity() {
    private var vpnReceiver: BroadcastReceiver? = null
    lateinit var btnset: Button
    lateinit var btnconnect: Button
    lateinit var editText: EditText
    val tag = "CustomeActivity"
    /**
     * A local copy of the service state: button clicks set it optimistically, and the receiver and
     * onResume correct it.
     */
    private var vpnState = VpnState.NOT_RUNNING


    fun createHttpsUpstreamAddress(url: String): HttpsUpstreamAddress {
        log("Creating HttpsUpstreamAddress for `$url`")
        val httpUrl = url.toHttpUrl()
        // Prefer the host's spelling from the original URL
        val hostname = url.indexOf(httpUrl.host, ignoreCase = true)
            .takeIf { it > 0 }
            ?.let { url.subSequence(it, it + httpUrl.host.length).toString() }
            ?: httpUrl.host
        val port = httpUrl.port
        // A root-only URL gives pathSegments [""], which becomes null so the address has no path;
        // real segments are joined again with '/'.
        val path = httpUrl.pathSegments
            .takeIf { it.isNotEmpty() && (it.size > 1 || !it.contains("")) }
            ?.joinToString("/")
        // ServerFilter returns nothing when the path is non-null, so in that case knownServer is
        // always null.
        val knownServer = HttpsDnsHandle.findKnownServers(ServerFilter(path, hostname, port))
            .firstOrNull()?.servers?.find { it.address.host == hostname }

        // The host check is case-sensitive against the original spelling, so a URL with different
        // casing falls through to a new address.
        return if (knownServer != null) {
            knownServer.address
        } else if (path != null) {
            HttpsUpstreamAddress(hostname, port, path)
        } else HttpsUpstreamAddress(hostname, port)
    }

    /**
     * Shows the loading dialog, then probes every address off the main thread; a null or blank
     * extension adds no second address.
     */
    fun detectDohServerTypes(
        name: String,
        url: String,
        extension: String?,
        callback: (ServerEntry<*>) -> Unit
    ) {
        // This is the fallback pair: DetectTypesTask probes it first and keeps it when no format
        // answers.
        val formats =
            RequestType.WIREFORMAT_POST to ResponseType.WIREFORMAT
        val servers: MutableList<HttpsUpstreamAddress> = mutableListOf()

        servers += createHttpsUpstreamAddress(url)
        if (!extension.isNullOrBlank()) {
            servers += createHttpsUpstreamAddress(extension)
        }
        val dialog = LoadingDialog(
            this,
            R.string.dialog_doh_detect_type_title,

            R.string.dialog_doh_detect_type_message
        )
        dialog.show()
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, and the job is not
        // tied to the activity's lifecycle.
        GlobalScope.launch {
            DetectTypesTask(formats, servers, dialog, callback, name).run()
        }
    }

    enum class VpnState {
        NOT_RUNNING,
        STARTING,
        RUNNING,
        PAUSED
    }


    /**
     * Starts DnsVpnService at once when VPN mode is off or consent is already granted
     * (VpnService.prepare returns null); otherwise it asks for consent and shows the explanation
     * dialog only the first time. Foreground start is used from API 26 on.
     */
    fun startVpn() {
        if (preferenceStore(this).runWithoutVpn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, DnsVpnService::class.java))
            } else {
                startService(Intent(this, DnsVpnService::class.java))
            }
        } else {
            val intent = VpnService.prepare(this)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            if (intent == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(this, DnsVpnService::class.java))
                } else {
                    startService(Intent(this, DnsVpnService::class.java))
                }
                // The flag is set here too, so a device that already has consent never sees the
                // explanation later.
                preferenceStore(this).vpnInformationShown = true
            } else {
                if (preferenceStore(this).vpnInformationShown) {
                    startActivityForResult(intent, 1234)
                } else {
                    showInfoTextDialog(
                        this,
                        getString(R.string.dialog_vpninformation_title),
                        getString(R.string.dialog_vpninformation_message),
                        onPositive = getString(android.R.string.ok) to { dialog: DialogInterface, _: Int ->
                            startActivityForResult(intent, 1234)
                            dialog.dismiss()
                        }, builderCallback = {
                            setCancelable(false)
                        }
                    )
                    // The flag is stored when the dialog is shown, not when OK is pressed; the
                    // dialog cannot be cancelled, so OK is its only way out.
                    preferenceStore(this).vpnInformationShown = true
                }
            }
        }
    }

    /**
     * After consent, startVpn runs again; prepare now returns null, so the service is started. Any
     * other result for 1234 only refreshes the label.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            startVpn()
        } else if (requestCode == 1234) {
            // Cancelled
            updateVpnIndicators()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custome)
        btnset = findViewById(R.id.btnS)
        btnconnect = findViewById(R.id.btnC)
        editText = findViewById(R.id.editTextTextPersonName)

        // The receiver is released in onDestroy. VPN_ACTIVE and VPN_RESUME both map to RUNNING.
        vpnReceiver = registerActionReceiver(
            this,
            listOf(
                "com.renritix.VPN_ACTIVE",
                "com.renritix.VPN_INACTIVE",
                "com.renritix.VPN_PAUSED",
                "com.renritix.VPN_RESUME"
            )
        ) { intent ->
            Log.d(tag, "onCreate: intent state=" + intent?.action)
            // A null intent or null action leaves the state and the label unchanged.
            if (intent != null && intent.action != null) {
                when (intent.action) {
                    "com.renritix.VPN_INACTIVE" -> {
                        vpnState = VpnState.NOT_RUNNING
                        Log.d(tag, "onCreate: state=NOT_RUNNING")
                    }
                    "com.renritix.VPN_ACTIVE" -> {
                        vpnState = VpnState.RUNNING
                        Log.d(tag, "onCreate: state=RUNNING")
                    }
                    "com.renritix.VPN_PAUSED" -> {
                        Log.d(tag, "onCreate: state=PAUSED")
                        vpnState = VpnState.PAUSED
                    }
                    "com.renritix.VPN_RESUME" -> {
                        vpnState = VpnState.RUNNING
                        Log.d(tag, "onCreate: state=RUNNING")
                    }
                }
                updateVpnIndicators()
            }
        }

        btnset.apply {


            setOnClickListener {


                // This URL has a path, so it never matches a known server, and the empty extension
                // adds no second address.
                detectDohServerTypes(
                    name = "test",
                    url = "https://doh.resolver.example/dns-query",
                    extension = ""
                ) {
                    // The entry is stored as a user server, and the id of the stored configuration
                    // becomes the selected server.
                    val config = preferenceStore(this@CustomeActivity).addUserServerConfiguration(it)
                    preferenceStore(this@CustomeActivity).apply {
                        edit { selectedServerId = config.id }
                    }
                }


            }
        }
        btnconnect.apply {
            setOnClickListener {
                // The cached state picks the action: RUNNING stops with PIN extras, PAUSED sends
                // the pause-resume toggle, and NOT_RUNNING or STARTING calls startVpn. The state
                // is set before the service confirms, and later broadcasts replace it.
                when (vpnState) {
                    VpnState.RUNNING -> {
                        DnsVpnService.sendCommand(this@CustomeActivity, VpnAction.STOP, PinActivity.passPinExtras())
                        vpnState = VpnState.NOT_RUNNING
                    }
                    VpnState.PAUSED -> {
                        DnsVpnService.sendCommand(it.context, VpnAction.PAUSE_RESUME)
                        vpnState = VpnState.STARTING
                    }
                    else -> {
                        startVpn()
                        vpnState = VpnState.STARTING
                    }
                }
            }
        }
    }

    /**
     * Reads the state again from the running service and its pause flag, and relabels only on a
     * change; a STARTING left by a click is replaced by what the service reports.
     */
    override fun onResume() {
        super.onResume()
        val oldState = vpnState
        vpnState = if (ServiceUtils.isServiceRunning(this, DnsVpnService::class.java)) {
            if (DnsVpnService.isPaused()) {
                VpnState.PAUSED
            } else {
                VpnState.RUNNING
            }
        } else {
            VpnState.NOT_RUNNING
        }
        if (vpnState != oldState) {
            updateVpnIndicators()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        vpnReceiver?.also { unregisterSafely(this, it) }
    }

    /**
     * PAUSED shows "Connect" because a click in that state resumes. Each branch also logs the
     * service's current traffic stats.
     */
    fun updateVpnIndicators() {
        Log.d(tag, "updateVpnIndicatorsators: call proxy state=" + vpnState)
        when (vpnState) {
            VpnState.RUNNING -> {
                btnconnect.text = "Disconnect"
                Log.d(tag, "updateVpnIndicatorsators: current traffi state" + DnsVpnService.currentTrafficStats)
            }
            VpnState.PAUSED -> {
                btnconnect.text = "Connect"
                Log.d(tag, "updateVpnIndicatorsators: current traffi state" + DnsVpnService.currentTrafficStats)
            }
            VpnState.STARTING -> {
                btnconnect.text = "Connecting"
                Log.d(tag, "updateVpnIndicatorsators: current traffi state" + DnsVpnService.currentTrafficStats)
            }
            VpnState.NOT_RUNNING -> {
                btnconnect.text = "Connect"
                Log.d(tag, "updateVpnIndicatorsators: current traffi state" + DnsVpnService.currentTrafficStats)
            }
        }
    }
}
