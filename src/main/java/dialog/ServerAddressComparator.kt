package dialog

import app.upstream.ServerEntry

/**
 * Compares servers descending by sort key.
 */
class ServerAddressComparator : Comparator<ServerEntry<*>> {
    override fun compare(a: ServerEntry<*>, b: ServerEntry<*>): Int {
        // The arguments are swapped to give descending order; null keys sort last.
        return compareValues(b.sortKey(), a.sortKey())
    }
}
