/*
 * Probes each upstream address with up to three request/response formats by sending a test A query
 * for example.com. It builds one HTTPS server configuration per address from the formats that
 * answered, then moves to the main thread to finish through DetectTypesCoroutine. run sends the
 * queries inline, and its caller starts it on a background coroutine.
 */
package com.renritix.sdns.ui

import dialogs.LoadingDialog
import app.upstream.ServerEntry
import https.HttpsDnsServerConfiguration
import https.HttpsUpstreamAddress
import https.RequestType
import https.ResponseType
import https.ServerConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.record.Record

class DetectTypesTask(
    private val formats: Pair<RequestType, ResponseType>,
    private val servers: List<HttpsUpstreamAddress>,
    private val dialog: LoadingDialog,
    private val callback: (ServerEntry<*>) -> Unit,
    private val name: String
) {
    fun run() {
        // The given pair comes first. A later entry with the same request type would replace it,
        // so keys stay unique and at most three formats are tried per address.
        val mappedFormats = mapOf(
            formats,
            RequestType.WIREFORMAT to ResponseType.WIREFORMAT,
            RequestType.PARAMETER_REQUEST to ResponseType.JSON
        )
        val toAdd = ArrayList<HttpsDnsServerConfiguration>()
        for (address in servers) {
            val supportedMethods = ArrayList<Pair<RequestType, ResponseType>>()
            for (entry in mappedFormats) {
                try {
                    val test: ServerConfiguration = ServerConfiguration.createSimpleServerConfig(
                        address,
                        entry.key,
                        entry.value
                    )
                    val question = Question("example.com", Record.TYPE.A)
                    val output = test.query(question)
                    // Only a NO_ERROR answer counts; a null reply or an error code leaves the
                    // format out.
                    if (output != null) {
                        if (output.responseCode == DnsMessage.RESPONSE_CODE.NO_ERROR) {
                            supportedMethods.add(Pair(entry.key, entry.value))
                        }
                    }
                } catch (e: Exception) {
                    // A failed query leaves the format unsupported
                }
            }
            val methods: List<Pair<RequestType, ResponseType>>
            // With no working format the given pair is still kept, so every address yields exactly
            // one configuration.
            methods = if (supportedMethods.isEmpty()) {
                listOf(formats)
            } else {
                supportedMethods
            }
            val configuration = HttpsDnsServerConfiguration(
                address = address,
                experimental = false,
                requestTypes = methods.toMap()
            )
            toAdd.add(configuration)
        }
        // Dismissing the dialog and calling the callback both happen on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            DetectTypesCoroutine(toAdd, dialog, callback, name).run()
        }
    }
}
