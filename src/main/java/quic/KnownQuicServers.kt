/*
 * Registers a fixed catalogue of six DNS-over-HTTPS servers, with IDs 0 to 5, into the
 * HttpsDnsTransport companion's map. Each entry pairs a display name and feature levels with one
 * address served over QuicProtocol and a list of server options. Registration runs on a background
 * coroutine started from the companion's initializer. The ready flag is raised only after the last
 * entry is added, and awaitServers waits on that flag.
 */
package quic

import app.upstream.ServerEntry
import app.upstream.ServerAddress
import dnstunnelproxy.ServerFeatures
import dnstunnelproxy.ServerOptions
import dnstunnelproxy.SupportLevel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@OptIn(DelicateCoroutinesApi::class)
fun HttpsDnsTransport.Companion.loadKnownQuicServers(addServer: (Int, ServerEntry<QuicUpstreamAddress>) -> Unit, knownServersPopulated: AtomicBoolean) {
    // GlobalScope lets companion initialization return immediately. The entries appear later on a
    // coroutine thread, so readers must go through awaitServers rather than reading the map
    // directly.
    GlobalScope.launch {
        // Each addServer call throws on a reused ID, so the IDs here must stay distinct; a throw
        // stops the coroutine before the ready flag is set.
        addServer(0, ServerEntry(
            name = "Cloudflare DNS",
            features = ServerFeatures(
                supportsJson = SupportLevel.YES,
                supportsDnssec = SupportLevel.YES,
                jsonNotPadded = SupportLevel.LIKELY_YES,
                supportsAll = SupportLevel.YES,
                privacyUrl = "https://developers.cloudflare.com/1.1.1.1/privacy/public-dns-resolver/"
            ),
            addresses = listOf(
                ServerAddress(
                    0, QuicUpstreamAddress(
                        "cloudflare-dns.com",
                        hostAddresses = setOf("1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001")
                    ),
                    listOf(QuicProtocol.instance), QuicProtocol.instance
                )
            ),
            options = listOf()
        ))

        // Like every entry here, this one lists a single address whose protocol list and selected
        // protocol are both the shared QuicProtocol.instance. Unlike entries 0 and 5, it gives no
        // privacyUrl.
        addServer(1, ServerEntry(
            name = "AdGuard DNS",
            features = ServerFeatures(
                supportsJson = SupportLevel.YES,
                supportsDnssec = SupportLevel.YES,
                jsonNotPadded = SupportLevel.UNKNOWN,
                supportsAll = SupportLevel.UNKNOWN
            ),
            addresses = listOf(
                ServerAddress(
                    0, QuicUpstreamAddress(
                        "dns.adguard.com",
                        hostAddresses = setOf("176.103.130.131", "176.103.130.130")
                    ),
                    listOf(QuicProtocol.instance), QuicProtocol.instance
                )
            ),
            options = listOf(
                ServerOptions.Option1,
                ServerOptions.Option2,
                ServerOptions.Option3,
                ServerOptions.Option4,
                ServerOptions.Option5
            )
        ))

        // Same layout as entry 1, but Option8 is appended to the same five options.
        addServer(2, ServerEntry(
            name = "AdGuard DNS Family",
            features = ServerFeatures(
                supportsJson = SupportLevel.YES,
                supportsDnssec = SupportLevel.YES,
                jsonNotPadded = SupportLevel.UNKNOWN,
                supportsAll = SupportLevel.UNKNOWN
            ),
            addresses = listOf(
                ServerAddress(
                    0, QuicUpstreamAddress(
                        "dns-family.adguard.com",
                        hostAddresses = setOf("176.103.130.132", "176.103.130.134")
                    ),
                    listOf(QuicProtocol.instance), QuicProtocol.instance
                )
            ),
            options = listOf(
                ServerOptions.Option1,
                ServerOptions.Option2,
                ServerOptions.Option3,
                ServerOptions.Option4,
                ServerOptions.Option5,
                ServerOptions.Option8
            )
        ))

        // No hostAddresses are given, so the address keeps its default of null and only the host
        // name is supplied.
        addServer(3, ServerEntry(
            name = "RethinkDNS unfiltered",
            features = ServerFeatures(
                supportsJson = SupportLevel.YES,
                supportsDnssec = SupportLevel.YES,
                jsonNotPadded = SupportLevel.NO,
                supportsAll = SupportLevel.YES
            ),
            addresses = listOf(
                ServerAddress(
                    0, QuicUpstreamAddress(
                        "zero.bravedns.com"
                    ),
                    listOf(QuicProtocol.instance), QuicProtocol.instance
                )
            ),
            options = listOf(
                ServerOptions.Option6,
                ServerOptions.Option7
            )
        ))

        // Same host-only layout as entry 3, with a longer option list. listOf keeps the options in
        // the order written.
        addServer(4, ServerEntry(
            name = "RethinkDNS",
            features = ServerFeatures(
                supportsJson = SupportLevel.YES,
                supportsDnssec = SupportLevel.YES,
                jsonNotPadded = SupportLevel.NO,
                supportsAll = SupportLevel.YES
            ),
            addresses = listOf(
                ServerAddress(
                    0, QuicUpstreamAddress(
                        "free.bravedns.com"
                    ),
                    listOf(QuicProtocol.instance), QuicProtocol.instance
                )
            ),
            options = listOf(
                ServerOptions.Option7,
                ServerOptions.Option2,
                ServerOptions.Option3,
                ServerOptions.Option1,
                ServerOptions.Option6
            )
        ))

        // Same layout as entry 0, with a single option, Option7.
        addServer(5, ServerEntry(
            name = "Cloudflare Security",
            features = ServerFeatures(
                supportsJson = SupportLevel.YES,
                supportsDnssec = SupportLevel.YES,
                jsonNotPadded = SupportLevel.LIKELY_YES,
                supportsAll = SupportLevel.YES,
                privacyUrl = "https://developers.cloudflare.com/1.1.1.1/privacy/public-dns-resolver/"
            ),
            addresses = listOf(
                ServerAddress(
                    0, QuicUpstreamAddress(
                        "security.cloudflare-dns.com",
                        hostAddresses = setOf("1.1.1.2", "1.0.0.2", "2606:4700:4700::1112", "2606:4700:4700::1002")
                    ),
                    listOf(QuicProtocol.instance), QuicProtocol.instance
                )
            ),
            options = listOf(ServerOptions.Option7)
        ))

        // Set only after all six addServer calls return. The AtomicBoolean write makes the earlier
        // map writes visible to any thread that reads the flag as true.
        knownServersPopulated.set(true)
    }
}
