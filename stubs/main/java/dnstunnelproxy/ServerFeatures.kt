// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): what a DoH
// server is known to support. Written for this project from its callers.
package dnstunnelproxy

data class ServerFeatures(
    val supportsJson: SupportLevel,
    val supportsDnssec: SupportLevel,
    val jsonNotPadded: SupportLevel,
    val supportsAll: SupportLevel,
    val privacyUrl: String? = null
)
