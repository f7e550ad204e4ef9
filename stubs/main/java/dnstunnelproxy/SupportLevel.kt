// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): how sure a
// server feature is. Written for this project from its callers.
package dnstunnelproxy

enum class SupportLevel {
    YES,
    LIKELY_YES,
    UNKNOWN,
    NO
}
