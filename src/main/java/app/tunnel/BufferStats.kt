package app.tunnel

/**
 * Plain values copied at one moment; they do not follow later changes.
 */
data class BufferStats(
    val storeCapacity: Int,
    val queueCapacity: Int,
    val queuedBytes: Long,
    val activeSessionSockets: Int
)
