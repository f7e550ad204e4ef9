// Stand-in for the unserved DNS-over-HTTPS client library (package https): the name of a transport
// protocol. Written for this project from its callers.
package https

class ProtocolName(private val name: String) {
    fun name(): String = name
}
