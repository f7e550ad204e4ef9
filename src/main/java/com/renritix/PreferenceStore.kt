package com.renritix

import android.content.Context
import android.content.SharedPreferences
import app.prefs3.DnsServerConfig
import app.prefs3.ServiceStatus
import app.upstream.ServerAddress
import app.upstream.ServerEntry
import app.upstream.ServerFlags
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import dnstunnelproxy.AddressRegistry
import dnstunnelproxy.ServerFeatures
import dnstunnelproxy.ServerOptions
import https.HttpsUpstreamAddress
import https.RequestType
import https.ResponseType
import java.io.StringReader
import java.io.StringWriter
import quic.QuicUpstreamAddress

/** The app's settings store. */
fun preferenceStore(context: Context): PreferenceStore = PreferenceStore(context.applicationContext ?: context)

/**
 * The app's settings, kept in the SharedPreferences file "app_settings". The chosen DoH server,
 * which DnsVpnService runs on, is stored by [setServerInformation].
 */
class PreferenceStore(context: Context) {
    // MODE_PRIVATE keeps the file to this app.
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // Non-null only while edit runs; writes made then join its batch.
    private var editor: SharedPreferences.Editor? = null

    /** Writes made in [block] are saved together. */
    fun edit(block: PreferenceStore.() -> Unit) {
        // Do not nest: the inner call clears editor, so the outer block's later writes are each
        // applied on their own.
        val batch = sharedPreferences.edit()
        editor = batch
        try {
            block()
        } finally {
            editor = null
            // Runs even if block throws, so writes made before the throw are saved; apply saves
            // asynchronously.
            batch.apply()
        }
    }

    private fun write(change: SharedPreferences.Editor.() -> Unit) {
        val batch = editor
        // Outside edit, each write is applied at once on its own.
        if (batch != null) batch.change() else sharedPreferences.edit().apply(change).apply()
    }

    /** A server that is not one of the stored user configurations gets id -1. */
    fun toDnsServerConfig(serverInformation: ServerEntry<*>): DnsServerConfig = DnsServerConfig(-1, serverInformation)

    fun setServerInformation(serverInformation: ServerEntry<*>) {
        // Stored as JSON text and read back through fromJson.
        write { putString(KEY_SERVER_INFORMATION, toJson(serverInformation).toString()) }
    }

    fun getServerInformation(): ServerEntry<*>? =
        sharedPreferences.getString(KEY_SERVER_INFORMATION, null)?.let { fromJson(JsonParser.parseString(it).asJsonObject) }

    fun userServerConfigurations(): List<DnsServerConfig> {
        val stored = sharedPreferences.getString(KEY_USER_SERVERS, null) ?: return emptyList()
        return JsonParser.parseString(stored).asJsonArray.map {
            val config = it.asJsonObject
            DnsServerConfig(config.get("id").asInt, fromJson(config.getAsJsonObject("server")))
        }
    }

    /** Stores [serverInformation] under the next free id. */
    fun addUserServerConfiguration(serverInformation: ServerEntry<*>): DnsServerConfig {
        val configs = userServerConfigurations()
        // One above the highest id, starting at 1: ids 1 and 4 give 5.
        val config = DnsServerConfig((configs.maxOfOrNull { it.id } ?: 0) + 1, serverInformation)
        // The whole list is rewritten on every add.
        val array = JsonArray()
        (configs + config).forEach {
            array.add(JsonObject().apply {
                addProperty("id", it.id)
                add("server", toJson(it.serverInformation))
            })
        }
        write { putString(KEY_USER_SERVERS, array.toString()) }
        return config
    }

    /** Selecting a user configuration makes its server the chosen one. */
    var selectedServerId: Int
        get() = sharedPreferences.getInt(KEY_SELECTED_SERVER_ID, -1)
        set(value) {
            // The id is stored even when no configuration has it; the chosen server then stays as
            // it was.
            write { putInt(KEY_SELECTED_SERVER_ID, value) }
            // Inside edit, this write joins the same batch as the id.
            userServerConfigurations().find { it.id == value }?.let { setServerInformation(it.serverInformation) }
        }

    /** Runs DnsVpnService without a VPN, answering on a local DNS port instead. */
    val runWithoutVpn: Boolean
        get() = sharedPreferences.getBoolean(KEY_RUN_WITHOUT_VPN, false)

    /** Set once VPN consent was given or asked for; the screens then start the service directly. */
    fun isVpnPermissionGranted(): Boolean = sharedPreferences.getBoolean(KEY_VPN_PERMISSION, false)

    fun setVpnPermissionGranted(granted: Boolean) = write { putBoolean(KEY_VPN_PERMISSION, granted) }

    var vpnInformationShown: Boolean
        get() = sharedPreferences.getBoolean(KEY_VPN_INFORMATION_SHOWN, false)
        set(value) = write { putBoolean(KEY_VPN_INFORMATION_SHOWN, value) }

    /** Re-establishes the VPN when the network changes. */
    val autoReconnect: Boolean
        get() = sharedPreferences.getBoolean(KEY_AUTO_RECONNECT, false)

    /** Null while no prompt time is stored. */
    fun nextPromptTime(): Long? =
        if (sharedPreferences.contains(KEY_NEXT_PROMPT_TIME)) sharedPreferences.getLong(KEY_NEXT_PROMPT_TIME, 0) else null

    fun getLanguage(): String = sharedPreferences.getString(KEY_LANGUAGE, "auto") ?: "auto"

    /** DnsVpnService stores STARTED while it runs and STOPPED when it is stopped. */
    fun setServiceStatus(status: ServiceStatus) = write { putString(KEY_SERVICE_STATUS, status.name) }

    // False when no status was ever stored.
    fun wasVpnEnabled(): Boolean = sharedPreferences.getString(KEY_SERVICE_STATUS, null) == ServiceStatus.STARTED.name

    private fun toJson(serverInformation: ServerEntry<*>): JsonObject = JsonObject().apply {
        addProperty("name", serverInformation.name)
        // Written by Gson reflection, so renaming a ServerFeatures field changes the stored JSON.
        add("features", gson.toJsonTree(serverInformation.features))
        add("servers", JsonArray().apply {
            serverInformation.servers.forEach { server ->
                add(JsonObject().apply {
                    addProperty("id", server.id)
                    addProperty("experimental", server.experimental)
                    add("requestTypes", JsonObject().apply {
                        // Keyed by enum names, which fromJson reads back with valueOf.
                        server.requestTypes.forEach { (request, response) -> addProperty(request.name, response.name) }
                    })
                    // fromJson looks up the address reader by this type name.
                    addProperty("addressType", server.address.typeName())
                    val address = StringWriter()
                    server.address.write(JsonWriter(address))
                    // Parsed back into a tree so the address nests as an object, not a quoted
                    // string.
                    add("address", JsonParser.parseString(address.toString()))
                })
            }
        })
        add("options", gson.toJsonTree(serverInformation.options))
        add("flags", gson.toJsonTree(serverInformation.flags.map { it.name }))
    }

    /** Protocols are not stored; addresses are read back by their type's registered reader. */
    private fun fromJson(json: JsonObject): ServerEntry<HttpsUpstreamAddress> {
        // Touches both companion objects so they are initialized before the registry lookup below.
        QuicUpstreamAddress.Companion
        HttpsUpstreamAddress.Companion
        val servers = json.getAsJsonArray("servers").map {
            val server = it.asJsonObject
            // The address subtree goes back to text for the type's stream reader.
            val reader = JsonReader(StringReader(server.get("address").toString()))
            // An address that is not an HttpsUpstreamAddress throws ClassCastException.
            val address = AddressRegistry.registry.read(server.get("addressType").asString, reader) as HttpsUpstreamAddress
            // Protocols and preferredProtocol keep their defaults: empty and null.
            ServerAddress(
                id = server.get("id").asInt,
                address = address,
                experimental = server.get("experimental").asBoolean,
                requestTypes = server.getAsJsonObject("requestTypes").entrySet()
                    .associate { (request, response) -> RequestType.valueOf(request) to ResponseType.valueOf(response.asString) }
            )
        }
        return ServerEntry(
            json.get("name").asString,
            gson.fromJson(json.get("features"), ServerFeatures::class.java),
            servers,
            json.getAsJsonArray("options").map { ServerOptions.valueOf(it.asString) },
            json.getAsJsonArray("flags").map { ServerFlags.Flag.valueOf(it.asString) }.toSet()
        )
    }

    private companion object {
        val gson = Gson()
        const val KEY_SERVER_INFORMATION = "server_information"
        const val KEY_USER_SERVERS = "user_server_configurations"
        const val KEY_SELECTED_SERVER_ID = "selected_server_id"
        const val KEY_RUN_WITHOUT_VPN = "run_without_vpn"
        const val KEY_VPN_PERMISSION = "vpn_permission_granted"
        const val KEY_VPN_INFORMATION_SHOWN = "vpn_information_shown"
        const val KEY_AUTO_RECONNECT = "auto_reconnect"
        const val KEY_NEXT_PROMPT_TIME = "next_prompt_time"
        const val KEY_LANGUAGE = "language"
        const val KEY_SERVICE_STATUS = "service_status"
    }
}
