package com.renritix

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.upstream.ServerEntry
import i3.AddressCreator

/** Resolves the addresses of all of the server's hosts, each through its own resolver. */
fun createResolver(serverInformation: ServerEntry<*>): AddressCreator {
    val addresses = serverInformation.addresses()
    // The lambda ignores its argument.
    return AddressCreator({ _ ->
        try {
            // All hosts' addresses go in one array; any error yields no addresses, only the error.
            addresses.flatMap { it.resolver.resolveOrGetResult(retryIfError = true).toList() }.toTypedArray() to null
        } catch (e: Exception) {
            null to e
        }
    }, null, addresses.firstOrNull()?.host, null)
}

/** Whether the active network is a VPN. */
val Context.isTunnelActive: Boolean
    get() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // False when there is no active network or its capabilities are unknown.
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

/** Dismisses the dialog; one whose window is already gone is left alone. */
fun Dialog.tryDismiss() {
    try {
        dismiss()
    } catch (_: IllegalArgumentException) {
    }
}
