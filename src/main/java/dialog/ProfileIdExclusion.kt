package dialog

import app.prefs3.DnsServerConfig

/**
 * Returns the values of all entries whose key is not in [ids] as a list.
 *
 * @param ids The keys of the entries to leave out.
 */
internal class ProfileIdExclusion(private val ids: Set<Int>) : (Map<Int, DnsServerConfig>) -> List<DnsServerConfig> {
    override operator fun invoke(servers: Map<Int, DnsServerConfig>): List<DnsServerConfig> {

        // An empty ids set returns every profile, in the map's iteration order.
        return servers.filterKeys { id -> !ids.contains(id) }.values.toList();
    }
}
