/*
 * Holds one request's outcome, written by the worker thread and read by the callback. Only
 * hasFinished and data are volatile.
 */
package quic

import java.io.IOException

class ResponseHolder(
    @Volatile var hasFinished: Boolean = false,
    @Volatile var data: ByteArray? = null,
    var exception: IOException? = null,
    var failureReason: Exception? = null
) {
    fun clearData() {
        data = null
    }
}
