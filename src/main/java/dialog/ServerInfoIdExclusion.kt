package dialog

import app.upstream.ServerEntry
import quic.QuicUpstreamAddress

/**
 * Returns the values of all entries whose key is not in [ids] as a list.
 *
 * @param ids The keys of the entries to leave out.
 */
internal class ServerInfoIdExclusion(private val  ids: Set<Int>) : (Map<Int, ServerEntry<QuicUpstreamAddress>>) -> List<ServerEntry<QuicUpstreamAddress>>{
    override operator fun invoke(servers: Map<Int, ServerEntry<QuicUpstreamAddress>>): List<ServerEntry<QuicUpstreamAddress>> {

        // Ids in the set but missing from the map are ignored; the result follows the map's
        // iteration order.
        return servers.filterKeys { !ids.contains(it) }.values.toList();

    }
}
