// Stand-in for the unserved DNS-over-HTTPS client library (package https): a DoH server of plain
// HTTPS addresses and one of its addresses (HttpsDnsServerConfiguration). They are the app's
// server entry and server address.
package https

import app.upstream.ServerAddress
import app.upstream.ServerEntry

typealias HttpsDnsServerInformation = ServerEntry<HttpsUpstreamAddress>

typealias HttpsDnsServerConfiguration = ServerAddress<HttpsUpstreamAddress>
