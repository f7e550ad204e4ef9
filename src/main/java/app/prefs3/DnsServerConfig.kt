/*
 * Pairs an id with a server entry and builds its resolver at construction.
 */
package app.prefs3

import app.upstream.ServerEntry
import com.renritix.createResolver

class DnsServerConfig(val id: Int, val serverInformation: ServerEntry<*>) {
    val resolver = createResolver(serverInformation)
}
