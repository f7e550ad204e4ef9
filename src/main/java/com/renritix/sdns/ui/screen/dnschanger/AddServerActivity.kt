/*
 * Lets the user add a custom DNS server, or edit one passed in through the "star_info" extra, by
 * validating the form, building a DnsServer from it and storing it through DnsViewModel. When the
 * user saves, a plain IPv4 entry goes straight to saveServer. A host name entry is first resolved
 * to an IPv4 address on a background thread by resolveCustomServer, which then calls saveServer.
 * saveServer asks the view model for the server speed, and ServerSaveCallback then either
 * continues to addEditDnsServer or shows an error. addEditDnsServer deletes the entry stored under
 * oldKey when editing, adds the new entry, shows a snackbar and returns to DnsChangerActivity
 * after three seconds, with the server field as the state that onClick fills and the helpers and
 * callbacks read.
 */
package com.renritix.sdns.ui.screen.dnschanger

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.core.UiHelper
import app.databinding.ActivityAddServerBinding
import com.google.android.material.textfield.TextInputLayout
import com.renritix.R
import resource.Resource
import com.renritix.sdns.data.entity.DnsServer
import model.DnsType
import v8.DnsViewModel
import java.net.InetAddress

class AddServerActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var binding: ActivityAddServerBinding
    private lateinit var dnsViewModel: DnsViewModel
    /**
     * init fills this when editing, and onClick then overwrites it field by field. Fields the form
     * does not set, such as addressV6 while the IPv6 switch is off, keep whatever value they
     * already had.
     */
    private var server: DnsServer = DnsServer()
    /**
     * Holds the key of the server being edited, copied from the extra. An empty value means add
     * mode, so addEditDnsServer skips the delete.
     */
    private var oldKey: String = ""
    /**
     * Read from the "currentTab" extra and sent back unchanged to DnsChangerActivity by
     * returnToDnsChanger.
     */
    var currentTab = 0
    val logTag = "AddServerActivity"

    companion object {
        /**
         * Runs from the IPv6 switch listener. It refreshes the switch background first, then shows
         * both IPv6 fields when checked and removes them from the layout (GONE) when unchecked.
         */
        private fun updateIpv6Visibility(
            activity: AddServerActivity,
            compoundButton: CompoundButton,
            checked: Boolean
        ) {
            activity.updateSwitchBackground(activity.binding.switchEnableIpv6)
            if (checked) {
                activity.binding.tlDnsv61.visibility = View.VISIBLE
                activity.binding.tlDnsv61Option.visibility = View.VISIBLE
            } else {
                activity.binding.tlDnsv61.visibility = View.GONE
                activity.binding.tlDnsv61Option.visibility = View.GONE
            }
        }

        /**
         * Runs on the worker thread started in onClick, so every view change here goes through
         * runOnUiThread or through showServerError, which posts its own work to the UI thread.
         */
        private fun resolveCustomServer(activity: AddServerActivity) {
            activity.runOnUiThread {
                showProgressOverlay(activity)
            }
            // Strips the suffix that onClick added so that only the host is looked up. For
            // example, "host/dns-query" becomes "host".
            val hostName = activity.server.hostName.replace("/dns-query", "")
            var ipAddress = ""
            // A failed lookup is only logged. ipAddress then stays empty, and the else branch
            // below reports the error.
            try {
                ipAddress = InetAddress.getByName(hostName).hostAddress!!
            } catch (e: Exception) {
                Log.i(activity.logTag, "getRtt: $e")
            }
            // Only an IPv4 answer is accepted. An empty result or one that is not IPv4 goes to
            // showServerError, which picks the host name message because hostName is set on this
            // path.
            if (ipAddress.isNotEmpty() && UiHelper.isValidIpv4(ipAddress)) {
                activity.server.addressV4 = ipAddress
                // onClick only starts this path when hostName is non-empty, so the type set here
                // is CustomDoh.
                if (activity.server.hostName.isNotEmpty()) {
                    activity.server.type = DnsType.CustomDoh.name
                } else {
                    activity.server.type = DnsType.Custom.name
                }
                // The key joins host name, IPv4 address and the Custom type name, so a plain IP
                // server gets a key that starts with "_". It is also used as oldKey when the
                // server is later edited.
                activity.server.key = "${activity.server.hostName}_${activity.server.addressV4}_${DnsType.Custom}"
                activity.saveServer(activity.server)
            } else {
                activity.showServerError()
            }
        }

        /**
         * Shows the blocking progress overlay and hides the keyboard before the lookup and save
         * begin.
         */
        private fun showProgressOverlay(activity: AddServerActivity) {
            activity.binding.progressOverlay.visibility = View.VISIBLE
            UiHelper.hideKeyboard(activity.window)
        }

        /**
         * Does the same work as showProgressOverlay and is called on the IPv4 path of onClick.
         */
        private fun showProgressOverlayNow(activity: AddServerActivity) {
            activity.binding.progressOverlay.visibility = View.VISIBLE
            UiHelper.hideKeyboard(activity.window)
        }

        /**
         * Hides the overlay, shows the host name error snackbar and resets the window. It is
         * reached only through showServerError on the UI thread.
         */
        private fun showHostNameError(activity: AddServerActivity) {
            activity.binding.progressOverlay.visibility = View.GONE
            UiHelper.showSnackbar(
                activity.binding.cvRootCustomServer,
                activity.resources.getString(R.string.error_host_name)
            )
            UiHelper.resetWindow(activity.window)
        }

        private fun showIpAddressError(activity: AddServerActivity) {
            activity.binding.progressOverlay.visibility = View.GONE
            UiHelper.showSnackbar(
                activity.binding.cvRootCustomServer,
                activity.resources.getString(R.string.error_ip_address)
            )
            UiHelper.resetWindow(activity.window)
        }
    }

    /**
     * Receives the result of getServerSpeed. Only Success continues; Error and Loading results do
     * nothing here.
     */
    private class ServerSaveCallback(
        private val server: DnsServer,
        private val activity: AddServerActivity
    ) : (Resource<DnsServer>) -> Unit {
        override fun invoke(result: Resource<DnsServer>) {
            if (result is Resource.Success) {
                // Reads the speed from the same DnsServer instance that was passed to
                // getServerSpeed, not from the result. A speed equal to 999999.9 is reported as a
                // server error, and any other value goes on to add or edit the server.
                if (server.speed != 999999.9) {
                    activity.addEditDnsServer()
                } else {
                    activity.showServerError()
                }
            }
        }
    }

    /**
     * Used for the delete of the old entry, whose result is ignored.
     */
    private object NoOpCallback : (Resource<String>) -> Unit {
        override fun invoke(result: Resource<String>) = Unit
    }

    /**
     * Picks the active or inactive background from the switch's current checked state.
     */
    fun updateSwitchBackground(switchView: Switch) {
        if (switchView.isChecked) {
            switchView.setBackgroundResource(R.drawable.draw_back_switch_active)
        } else {
            switchView.setBackgroundResource(R.drawable.draw_back_switch_unactive)
        }
    }

    /**
     * Must run after binding is inflated in onCreate, because it writes to views. It also reads
     * the intent extras that decide between add mode and edit mode.
     */
    private fun init() {
        dnsViewModel = ViewModelProvider(this)[DnsViewModel::class.java]
        currentTab = intent.getIntExtra("currentTab", 0)
        binding.switchEnableIpv6.visibility = View.GONE
        binding.tvIpv6Hint.visibility = View.GONE

        if (intent.hasExtra("star_info")) {
            binding.btnSave.text = resources.getString(R.string.edit_server)
            // The "star_info" extra must hold a DnsServer. Any other type fails the cast and
            // throws.
            server = intent.getParcelableExtra<Parcelable>("star_info")!! as DnsServer
            oldKey = server.key
            binding.tvTitle.text = resources.getString(R.string.edt_custom_server)
            binding.etName.setText(server.name)
            // A comma in addressV4 means two addresses were stored. A DoH host is shown as it is;
            // otherwise "A,B" puts A in etDns1 and B in etDns2.
            if (server.addressV4.contains(",")) {
                if (server.hostName.endsWith("/dns-query")) {
                    binding.etDns1.setText(server.hostName)
                } else {
                    val ipAddresses = server.addressV4.split(",")
                    if (ipAddresses.size > 1) {
                        binding.etDns1.setText(ipAddresses[0])
                        binding.etDns2.setText(ipAddresses[1])
                    } else {
                        binding.etDns1.setText(ipAddresses[0])
                    }
                }
            } else {
                if (server.hostName.endsWith("/dns-query")) {
                    binding.etDns1.setText(server.hostName)
                } else {
                    binding.etDns1.setText(server.addressV4)
                }
            }
        } else {
            binding.btnSave.text = resources.getString(R.string.add_server)
        }
    }

    /**
     * Can be called from ServerSaveCallback off the main thread, so the keyboard work is posted to
     * the UI thread.
     */
    private fun addEditDnsServer() {
        runOnUiThread {
            UiHelper.hideKeyboard(window)
        }
        // The key is built from hostName and addressV4, so an edit can produce a new key. Removing
        // the old key keeps the edited server from being stored twice. The delete is issued before
        // the add, and its result is not awaited.
        if (oldKey.isNotEmpty()) {
            dnsViewModel.deleteCustomServer(oldKey, NoOpCallback)
        }

        dnsViewModel.addCustomServer(server) { result ->
            when (result) {
                is Resource.Success -> {
                    val hasExtra = intent.hasExtra("star_info")
                    logTag
                    if (!hasExtra) {
                        runOnUiThread {
                            showAddSuccess(this)
                        }
                    } else {
                        runOnUiThread {
                            showEditSuccess(this)
                        }
                    }
                    // The 3000 ms delay lets the success snackbar stay visible before the screen
                    // returns to DnsChangerActivity.
                    Handler(Looper.getMainLooper()).postDelayed({
                        returnToDnsChanger(this)
                    }, 3000)
                }
                is Resource.Error -> {
                    // On failure the overlay is hidden so the form can be used again, and the view
                    // model's message is shown in an error snackbar.
                    runOnUiThread {
                        dismissKeyboardOnError(this)
                        binding.progressOverlay.visibility = View.GONE
                        UiHelper.showErrorSnackbar(binding.cvRootCustomServer, result.message)
                    }
                }
                Resource.Loading -> Unit
            }
        }
    }

    private fun showAddSuccess(activity: AddServerActivity) {
        val binding = activity.binding
        binding.progressOverlay.visibility = View.GONE
        UiHelper.showSuccessSnackbar(binding.cvRootCustomServer, activity.resources.getString(R.string.add_custome_server_success), activity)
    }

    private fun showEditSuccess(activity: AddServerActivity) {
        val binding = activity.binding
        binding.progressOverlay.visibility = View.GONE
        UiHelper.showSuccessSnackbar(binding.cvRootCustomServer, activity.resources.getString(R.string.edit_server_successfully), activity)
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing DnsChangerActivity in the
     * task, and currentTab restores the tab the user came from. finish closes this screen after
     * the start.
     */
    private fun returnToDnsChanger(activity: AddServerActivity) {
        val intent = Intent(activity, DnsChangerActivity::class.java)
        activity.logTag
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("currentTab", activity.currentTab)
        activity.startActivity(intent)
        activity.finish()
        activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    private fun dismissKeyboardOnError(activity: AddServerActivity) {
        UiHelper.resetWindow(activity.window)
    }

    private fun bindClickListeners() {
        binding.ivBack.setOnClickListener(this)
        binding.switchEnableIpv6.setOnCheckedChangeListener { button, isChecked ->
            updateIpv6Visibility(this, button, isChecked)
        }
        binding.btnSave.setOnClickListener(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * The back icon behaves the same as the system back button. Save does nothing unless
     * validateInput passes, and validateInput marks the first field that fails.
     */
    override fun onClick(v: View?) {
        if (v == binding.ivBack) {
            onBackPressed()
        } else if (v == binding.btnSave) {
            if (validateInput()) {
                server.name = binding.etName.text.toString()
                // An IPv4 entry fills addressV4 and clears an earlier host name, and anything else
                // is treated as a DoH host, whose IPv4 address is resolved from it.
                if (UiHelper.isValidIpv4(binding.etDns1.text.toString().trim())) {
                    server.hostName = ""
                    if (!binding.etDns2.text.isNullOrEmpty()) {
                        server.addressV4 =
                            "${binding.etDns1.text.toString().trim()},${binding.etDns2.text.toString().trim()}"
                    } else {
                        server.addressV4 = binding.etDns1.text.toString().trim()
                    }
                } else {
                    // Appends the DoH path only when it is missing. For example, "host" becomes
                    // "host/dns-query", and "host/dns-query" is kept as typed.
                    if (binding.etDns1.text.toString().trim().endsWith("/dns-query")) {
                        server.hostName = binding.etDns1.text.toString().trim()
                    } else {
                        server.hostName = "${binding.etDns1.text.toString().trim()}/dns-query"
                    }
                }
                // IPv6 addresses are stored only while the switch is checked, joined with a comma
                // the same way as the IPv4 pair.
                if (binding.switchEnableIpv6.isChecked) {
                    if (!binding.etDnsv61Option.text.isNullOrEmpty()) {
                        server.addressV6 =
                            "${binding.etDnsv61.text.toString().trim()},${binding.etDnsv61Option.text.toString().trim()}"
                    } else {
                        server.addressV6 = binding.etDnsv61.text.toString().trim()
                    }
                }

                // A non-empty hostName sends the entry to the resolving path.
                if (server.hostName.isNotEmpty()) {
                    // The host name is resolved off the main thread
                    Thread {
                        resolveCustomServer(this)
                    }.start()
                } else {
                    runOnUiThread {
                        showProgressOverlayNow(this)
                    }
                    if (server.hostName.isNotEmpty()) {
                        server.type = DnsType.CustomDoh.name
                    } else {
                        server.type = DnsType.Custom.name
                    }
                    // After validation, addressV4 here comes from the IPv4 entry typed in this
                    // click.
                    if (server.addressV4.isNotEmpty()) {
                        server.key = "${server.hostName}_${server.addressV4}_${DnsType.Custom}"
                        saveServer(server)
                    }
                }
            }
        }
    }

    /**
     * Inflating the binding must happen before init and bindClickListeners, since both of them
     * access binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
        bindClickListeners()
    }

    /**
     * Both the IPv4 path and the resolved host path end here. Saving goes on only after the speed
     * result has been checked in ServerSaveCallback.
     */
    private fun saveServer(server: DnsServer) {
        dnsViewModel.getServerSpeed(server, ServerSaveCallback(server, this))
    }

    /**
     * Checks the fields in screen order and returns false at the first failure, so only one error
     * is shown at a time. Each field that passes has its earlier error cleared.
     */
    private fun validateInput(): Boolean {
        if (binding.etName.text.toString().trim().isEmpty()) {
            showFieldError(binding.tlName, resources.getString(R.string.error_name_required))
            return false
        } else {
            binding.tlName.isErrorEnabled = false
        }

        if (binding.etDns1.text.toString().trim().isEmpty()) {
            showFieldError(binding.tlDns1, resources.getString(R.string.error_dns_1_required))
            return false
        } else {
            binding.tlDns1.isErrorEnabled = false
        }

        val dns1 = binding.etDns1.text.toString().trim()
        // The first entry may be an IPv4 address or a host name, but the second entry must be IPv4
        // when it is given.
        if (!UiHelper.isValidIpv4(dns1) && !UiHelper.isValidHostName(dns1)) {
            showFieldError(binding.tlDns1, resources.getString(R.string.error_valid_dns))
            return false
        } else {
            binding.tlDns1.isErrorEnabled = false
        }

        if (binding.etDns2.text.toString().trim().isNotEmpty()) {
            if (!UiHelper.isValidIpv4(binding.etDns2.text.toString().trim())) {
                showFieldError(binding.tlDns2, resources.getString(R.string.error_valid_dns))
                return false
            } else {
                binding.tlDns2.isErrorEnabled = false
            }
        } else {
            binding.tlDns2.isErrorEnabled = false
        }

        // IPv6 checks apply only while the switch is checked. The first IPv6 field is then
        // required, and the second is optional but must be valid IPv6 when it is filled in.
        if (binding.switchEnableIpv6.isChecked) {
            if (binding.etDnsv61.text.toString().trim().isEmpty()) {
                showFieldError(binding.tlDnsv61, resources.getString(R.string.error_dns_v6_required))
                return false
            } else {
                if (!UiHelper.isValidIpv6(binding.etDnsv61.text.toString().trim())) {
                    showFieldError(binding.tlDnsv61, resources.getString(R.string.error_not_valid_ipv6))
                    return false
                } else {
                    binding.tlDnsv61.isErrorEnabled = false
                }
            }

            if (binding.etDnsv61Option.text.toString().trim().isNotEmpty()) {
                if (!UiHelper.isValidIpv6(binding.etDnsv61Option.text.toString().trim())) {
                    showFieldError(binding.tlDnsv61Option, resources.getString(R.string.error_not_valid_ipv6))
                    return false
                } else {
                    binding.tlDnsv61Option.isErrorEnabled = false
                }
            }
        }
        return true
    }

    /**
     * Turns on the error state of the layout and shows the message beneath the field.
     */
    private fun showFieldError(inputLayout: TextInputLayout, message: String) {
        inputLayout.isErrorEnabled = true
        inputLayout.error = message
    }

    /**
     * The message depends on hostName: a set host name gives the host name error, and an empty one
     * gives the IP address error. The work is posted to the UI thread, so this can be called from
     * the resolver thread or a view model callback.
     */
    private fun showServerError() {
        if (server.hostName.isNotEmpty()) {
            runOnUiThread {
                showHostNameError(this)
            }
        } else {
            runOnUiThread {
                showIpAddressError(this)
            }
        }
    }
}
