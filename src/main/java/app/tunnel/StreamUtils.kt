package app.tunnel

import java.io.Closeable
import java.io.IOException

object StreamUtils {
    /** Closes quietly: an error while closing is of no use to the caller. */
    fun close(closeable: Closeable) {
        // Only IOException is swallowed; runtime exceptions from close still propagate.
        try {
            closeable.close()
        } catch (_: IOException) {
        }
    }
}
