// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): the addresses
// and ports of a query packet read from the device, kept to address the answer back to it.
package dnstunnelproxy

import java.net.InetAddress

class Envelope(
    val sourceAddress: InetAddress,
    val sourcePort: Int,
    val destinationAddress: InetAddress,
    val destinationPort: Int
)
