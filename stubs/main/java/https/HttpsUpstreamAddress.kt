// Stand-in for the unserved DNS-over-HTTPS client library (package https): the address of a DoH
// server (host, port, URL path, optional fixed IP addresses) and the resolver of its host name.
// Written for this project from its callers.
package https

import app.upstream.IpVersion
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import dnstunnelproxy.AddressRegistry
import i3.AddressCreator

open class HttpsUpstreamAddress(
    val host: String,
    val port: Int = 443,
    val urlPath: String? = "dns-query",
    val hostAddresses: Collection<String>? = null
) {
    /** Fixed addresses when given, else the host name through [AddressCreator.resolver]. */
    val resolver: AddressCreator by lazy {
        if (hostAddresses.isNullOrEmpty()) AddressCreator.fromHostName(host)
        else AddressCreator.fromAddresses(hostAddresses, host)
    }

    /** A host without fixed addresses may have both. */
    fun ipVersions(): Set<IpVersion> {
        val fixed = hostAddresses
        if (fixed.isNullOrEmpty()) return setOf(IpVersion.IPV4, IpVersion.IPV6)
        return fixed.map { if (it.contains(':')) IpVersion.IPV6 else IpVersion.IPV4 }.toSet()
    }

    /** The DoH URL; port 443 is left out unless [includeDefaultPort]. */
    fun buildUrl(includeDefaultPort: Boolean): String {
        val portPart = if (includeDefaultPort || port != 443) ":$port" else ""
        return "https://$host$portPart/${urlPath?.trimStart('/') ?: ""}"
    }

    open fun typeName(): String = "HttpsUpstreamAddress"

    /** Writes the fields that [read] reads back. */
    fun write(writer: JsonWriter) {
        writer.beginObject()
        writer.name("host").value(host)
        writer.name("port").value(port)
        writer.name("urlPath").value(urlPath)
        writer.name("hostAddresses")
        val fixed = hostAddresses
        if (fixed == null) writer.nullValue() else {
            writer.beginArray()
            fixed.forEach { writer.value(it) }
            writer.endArray()
        }
        writer.endObject()
    }

    override fun toString(): String = "HttpsUpstreamAddress(host=$host, port=$port, hostAddresses=$hostAddresses)"

    companion object {
        init {
            AddressRegistry.registry.register("HttpsUpstreamAddress") { reader -> read(reader) }
        }

        /** Reads what [write] wrote; null when the host is missing. */
        fun read(reader: JsonReader): HttpsUpstreamAddress? {
            var host: String? = null
            var port = 443
            var urlPath: String? = null
            var hostAddresses: MutableList<String>? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }
                when (name) {
                    "host" -> host = reader.nextString()
                    "port" -> port = reader.nextInt()
                    "urlPath" -> urlPath = reader.nextString()
                    "hostAddresses" -> {
                        hostAddresses = mutableListOf()
                        reader.beginArray()
                        while (reader.hasNext()) hostAddresses.add(reader.nextString())
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return host?.let { HttpsUpstreamAddress(it, port, urlPath, hostAddresses) }
        }
    }
}
