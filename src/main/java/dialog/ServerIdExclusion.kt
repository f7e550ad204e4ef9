package dialog

import app.upstream.ServerEntry
import https.HttpsUpstreamAddress

/**
 * Returns the values of all entries whose key is not in [ids] as a list.
 *
 * @param ids The keys of the entries to leave out.
 */
internal class ServerIdExclusion (private val ids: Set<Int>) : (Map<Int, ServerEntry<HttpsUpstreamAddress>>) -> List<ServerEntry<HttpsUpstreamAddress>> {
    override operator fun invoke(servers: Map<Int, ServerEntry<HttpsUpstreamAddress>>): List<ServerEntry<HttpsUpstreamAddress>> {
       // A server whose id appears in ids is left out; an empty ids set keeps every server. The
       // result follows the map's iteration order.
       return servers.filterKeys { id -> !ids.contains(id) }.values.toList();

    }
}
