// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): the address a
// query was sent to, and (in [registry]) the readers that turn stored JSON back into addresses.
package dnstunnelproxy

import com.google.gson.stream.JsonReader
import java.net.InetAddress

class AddressRegistry(val address: InetAddress, val port: Int) {

    class Readers {
        private val readers = HashMap<String, (JsonReader) -> Any?>()

        fun register(typeName: String, reader: (JsonReader) -> Any?) {
            readers[typeName] = reader
        }

        fun read(typeName: String, reader: JsonReader): Any? = readers[typeName]?.invoke(reader)
    }

    companion object {
        val registry = Readers()
    }
}
