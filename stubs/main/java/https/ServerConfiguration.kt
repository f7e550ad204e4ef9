// Stand-in for the unserved DNS-over-HTTPS client library (package https): a DoH server address
// with one request type and one response type, that sends minidns queries to it. Written for
// this project from its callers.
package https

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.record.A
import org.minidns.record.AAAA
import org.minidns.record.CNAME
import org.minidns.record.Data
import org.minidns.record.Record

class ServerConfiguration private constructor(
    val address: HttpsUpstreamAddress,
    val requestType: RequestType,
    val responseType: ResponseType
) {
    private val connector = UrlConnector(listOf(address))

    /** Asks for [question] with recursion; null when the server answers with an HTTP error. */
    fun query(question: Question): DnsMessage? =
        query(DnsMessage.builder().setQuestion(question).setRecursionDesired(true).build())

    /** The answer keeps the id of [message]. */
    fun query(message: DnsMessage): DnsMessage? {
        val connection = connector.open(URL(requestUrl(message))) as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", responseType.contentType)
            if (requestType == RequestType.WIREFORMAT_POST) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", ResponseType.WIREFORMAT.contentType)
                connection.outputStream.write(message.toArray())
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = connection.inputStream.use { it.readBytes() }
            return when (responseType) {
                ResponseType.WIREFORMAT -> DnsMessage(body).asBuilder().setId(message.id).build()
                ResponseType.JSON -> fromJson(message, String(body))
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun requestUrl(message: DnsMessage): String {
        val url = address.buildUrl(false)
        return when (requestType) {
            RequestType.WIREFORMAT_POST -> url
            // GET queries go with id 0, so that equal queries give equal URLs
            RequestType.WIREFORMAT -> url + "?dns=" + Base64.encodeToString(
                message.asBuilder().setId(0).build().toArray(),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            RequestType.PARAMETER_REQUEST -> {
                val question = message.question
                url + "?name=" + URLEncoder.encode(question.name.toString(), "UTF-8") + "&type=" + question.type.name
            }
        }
    }

    /** Records of types other than A, AAAA and CNAME are left out. */
    private fun fromJson(query: DnsMessage, json: String): DnsMessage {
        val root = JsonParser.parseString(json).asJsonObject
        val answer = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.getResponseCode(root.get("Status").asInt))
        answer.setTruncated(root.flag("TC"))
        answer.setRecursionAvailable(root.flag("RA"))
        answer.setAuthenticData(root.flag("AD"))
        answer.setCheckingDisabled(root.flag("CD"))
        root.getAsJsonArray("Answer")?.forEach { element ->
            val record = element.asJsonObject
            val type = Record.TYPE.getType(record.get("type").asInt)
            val text = record.get("data").asString
            val data: Data = when (type) {
                Record.TYPE.A -> A(text)
                Record.TYPE.AAAA -> AAAA(text)
                Record.TYPE.CNAME -> CNAME(text)
                else -> return@forEach
            }
            answer.addAnswer(Record(record.get("name").asString, type, Record.CLASS.IN, record.get("TTL")?.asLong ?: 0L, data, false))
        }
        return answer.build()
    }

    private fun JsonObject.flag(name: String): Boolean = get(name)?.asBoolean ?: false

    companion object {
        fun createSimpleServerConfig(address: HttpsUpstreamAddress, requestType: RequestType, responseType: ResponseType): ServerConfiguration =
            ServerConfiguration(address, requestType, responseType)
    }
}
