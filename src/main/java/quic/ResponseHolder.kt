package quic

import java.io.IOException

/**
 * Filled by the transport thread and read by ResponseCallback; hasFinished is set after the other
 * fields.
 */
class ResponseHolder(
    var hasFinished: Boolean = false,
    var data: ByteArray? = null,
    var exception: IOException? = null,
    var failureReason: Exception? = null
) {
    fun clearData() {
        data = null
    }
}
