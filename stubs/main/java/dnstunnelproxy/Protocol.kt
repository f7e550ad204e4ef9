// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): a protocol that
// a server address can be reached by. Written for this project from its callers.
package dnstunnelproxy

interface Protocol {
    fun name(): String
}
