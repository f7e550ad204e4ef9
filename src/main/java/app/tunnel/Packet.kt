package app.tunnel

import android.system.StructPollfd

/**
 * Names one request from the device: its slot in the tunnel's payload store.
 */
data class ProxyToken(val index: Int)

/**
 * What a forwarded request produced: the answer's bytes or the error that ended it.
 */
abstract class PacketResult {
    abstract fun size(): Int
}

class DataResult(val data: ByteArray) : PacketResult() {
    /**
     * The size is the answer's byte count, e.g. 45 for a 45-byte answer.
     */
    override fun size(): Int = data.size
}

class ErrorResult(private val error: Throwable) : PacketResult() {
    fun error(): Throwable = error

    /**
     * An error carries no bytes, so it adds 0 to any size total.
     */
    override fun size(): Int = 0
}

/**
 * A request forwarded upstream whose answer is still to come. The tunnel's threads check it until
 * it has data (then what [buildResult] gives is delivered to the device) or is complete without data (then it
 * fails).
 */
abstract class Packet(private val token: ProxyToken) {
    /**
     * Wall-clock milliseconds, taken when the packet object is built.
     */
    private val createdAt = System.currentTimeMillis()

    open val error: Throwable?
        get() = null

    fun id(): ProxyToken = token

    fun startTime(): Long = createdAt

    open fun cancel() {}

    open fun close() {}

    open fun hasData(): Boolean = false

    abstract fun isComplete(): Boolean

    /**
     * A complete packet that holds an error is not successful.
     */
    open fun isSuccessful(): Boolean = isComplete() && error == null

    abstract fun buildResult(): PacketResult?

    open fun shouldRetry(): Boolean = false

    /**
     * Never null: with no error recorded, a new placeholder exception is made on each call.
     */
    fun error(): Throwable = error ?: IllegalStateException("Request ended without an answer")
}

/**
 * A packet whose answer arrives on a descriptor that the tunnel polls.
 */
interface PollablePacket {
    fun pollfd(): StructPollfd?
}
