/*
 * Adapts a ResponseHolder to the Packet interface that the proxy buffer polls. It reports data
 * presence, completion, success and errors from the holder. buildResult turns the body into a
 * DataResult after restoring the query's ID, and retries are never requested.
 */
package quic

import app.tunnel.DataResult
import app.tunnel.Packet
import app.tunnel.PacketResult
import app.tunnel.ProxyToken

open class ResponseCallback(deviceWriteToken: ProxyToken, private val dataHolder: ResponseHolder, private val questionID: Int?) : Packet(deviceWriteToken) {
    private var cancelled = false
    private var failure: Throwable? = null

    override fun cancel() {
        cancelled = true
        dataHolder.clearData()
    }

    override val error: Throwable?
        get() = failure ?: dataHolder.exception ?: dataHolder.failureReason

    override fun hasData(): Boolean {
        return dataHolder.data != null
    }

    override fun isComplete(): Boolean {
        return dataHolder.hasFinished && (dataHolder.exception != null || dataHolder.data == null)
    }

    override fun isSuccessful(): Boolean {
        return isComplete() && dataHolder.exception == null && dataHolder.failureReason == null
    }

    override fun buildResult(): PacketResult? {
        val data = dataHolder.data

        if (data == null) {
            failure = IllegalStateException("Callback has no data")
            return null
        }

        // Checked after data is copied to a local, so a cancel that clears the holder mid-call
        // still yields no result.
        if (cancelled) return null

        // A body under 17 bytes records a failure and yields no result.
        if (data.size < 17) {
            failure = IllegalStateException("Body is too short (< 17 bytes)")
            return null
        }

        // Rewrite the same ID as the question
        questionID?.let {
            // Writes the ID big-endian into the first two bytes; for example, ID 0x1234 gives 0x12
            // then 0x34. A null ID leaves the body untouched.
            data[0] = (it shr 8).toByte()
            data[1] = (it shl 8 shr 8).toByte()
        }

        return DataResult(data)
    }

    override fun shouldRetry(): Boolean {
        return false
    }
}
