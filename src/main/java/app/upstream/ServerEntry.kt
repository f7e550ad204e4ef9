package app.upstream

import dnstunnelproxy.ServerFeatures
import dnstunnelproxy.ServerOptions
import https.HttpsUpstreamAddress

/**
 * A DoH server: its name, what it supports and its addresses. https.HttpsDnsServerInformation is
 * the entry of plain HTTPS addresses.
 */
open class ServerEntry<out T : HttpsUpstreamAddress>(
    val name: String,
    val features: ServerFeatures,
    addresses: List<ServerAddress<T>>,
    val options: List<ServerOptions> = emptyList(),
    val flags: Set<ServerFlags.Flag> = emptySet()
) {
    /**
     * The list passed in, held as it is.
     */
    val servers: List<ServerAddress<T>> = addresses

    /**
     * One address per ServerAddress, in the same order.
     */
    fun addresses(): List<T> = servers.map { it.address }

    fun hasFlag(flag: ServerFlags.Flag): Boolean = flags.contains(flag)

    fun sortKey(): String = name
}
