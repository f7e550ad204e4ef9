package dialog

import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import app.update.AppSettings
import com.renritix.R
import app.upstream.IpVersion
import app.upstream.ServerFlags
import com.renritix.isIpv4Enabled
import com.renritix.isIpv6Enabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A suspending coroutine that gets the servers from [ServerChoosalDialog.defaultConfig] and
 * [ServerChoosalDialog.userConfig] and adds them to the list of known servers.
 *
 * @param job The job to cancel and wait for before continuing. If null, continues immediately.
 * @param callback A function that is called after adding all servers.
 */
internal suspend inline fun CoroutineScope.addKnownServers(
    job: Job?,
    dialog: ServerChoosalDialog,
    noinline callback: (() -> Unit)?
) {
    // The previous load is cancelled and awaited first, so two loads never add buttons to the
    // group at the same time.
    job?.cancel()
    job?.join()

    val context = dialog.context
    val allowIPv4: Boolean = isIpv4Enabled(context)
    val allowIPv6: Boolean = isIpv6Enabled(context)
    val addedButtons = ArrayList<RadioButton>();
    // Default servers are sorted by descending sort key before filtering.
    val sortedServers = dialog.defaultConfig.sortedWith(
        ServerAddressComparator()
    );

    val compatibleServers = sortedServers.filter { serverEntry ->
        val visible = if (!serverEntry.hasFlag(ServerFlags.Flag.HIDDEN))
                    true
                  else AppSettings.SHOW_ALL_SERVERS;
        if (!visible)
            false
        else {
            /* An address is incompatible when it matches neither the IPv4 nor the IPv6 setting */
            val hasIncompatibleAddress = serverEntry.addresses().any { transportAddress ->
                val containsIPv4 = transportAddress.ipVersions().contains(IpVersion.IPV4);
                // When the IPv4 setting matches the address, the IPv6 setting is never checked for
                // that address.
                if (allowIPv4 == containsIPv4)
                    false
                else {
                    val containsIPv6 = transportAddress.ipVersions().contains(IpVersion.IPV6);
                    // Example: IPv4 on, IPv6 off, and an address with only IPv6 gives 4 mismatch,
                    // then 6 mismatch, so the address counts as incompatible.
                    allowIPv6 != containsIPv6
                }
            };
            // One incompatible address is enough to drop the whole server; a server with no
            // addresses is kept.
            !hasIncompatibleAddress
        }
    };
    for (serverEntry in compatibleServers) {
        val serverButton = dialog.createServerButton(serverEntry);
        // Inserting at index 0 reverses the sorted order, so default servers appear ascending by
        // sort key.
        addedButtons.add(0, serverButton);
    }

    /* Adds user servers to list */
    for (userServer in dialog.userConfig) {
        val userButton = dialog.createUserButton(userServer)
        // User servers are appended after all default servers and are never filtered by visibility
        // or IP version.
        addedButtons.add(userButton);
    }


    // Views are only changed on the main thread; the buttons were built before this point.
    this@addKnownServers.launch (Dispatchers.Main){
        /* Hide progress bar */
        dialog.rootView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE;
        /* Adds servers to list */
        for (element in addedButtons) {
            dialog.rootView().findViewById<RadioGroup>(R.id.knownServersGroup).addView(element);
        }
        dialog.refreshSelection()
        // The known servers are cleared only after the buttons are in the group and the selection
        // is refreshed.
        dialog.setKnownServers(null)
        if (callback != null)
            callback.invoke()
    }
}
