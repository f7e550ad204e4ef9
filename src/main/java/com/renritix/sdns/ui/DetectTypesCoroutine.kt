/*
 * The final main-thread step of type detection: it closes the loading dialog and gives the caller
 * one server entry built from the probed configurations.
 */
package com.renritix.sdns.ui

import com.renritix.tryDismiss
import dialogs.LoadingDialog
import app.upstream.ServerEntry
import dnstunnelproxy.SupportLevel
import https.HttpsDnsServerConfiguration
import https.HttpsDnsServerInformation
import dnstunnelproxy.ServerFeatures

class DetectTypesCoroutine(
    private val servers: List<HttpsDnsServerConfiguration>,
    private val dialog: LoadingDialog,
    private val callback: (ServerEntry<*>) -> Unit,
    private val name: String
) {
    fun run() {
        dialog.tryDismiss()
        // All features are UNKNOWN because only request formats were probed; the last list stays
        // empty.
        callback(
            HttpsDnsServerInformation(
                name,
                ServerFeatures(
                    SupportLevel.UNKNOWN,
                    SupportLevel.UNKNOWN,
                    SupportLevel.UNKNOWN,
                    SupportLevel.UNKNOWN
                ),
                servers,
                emptyList()
            )
        )
    }
}
