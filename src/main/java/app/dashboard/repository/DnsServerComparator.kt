/*
 * Orders DNS servers by ascending speed, so sorting puts the lowest speed first.
 */
package app.dashboard.repository

import com.renritix.sdns.data.entity.DnsServer

internal class DnsServerComparator : Comparator<DnsServer> {
    override fun compare(a: DnsServer, b: DnsServer): Int {
        return compareValues(a.speed, b.speed)
    }
}
