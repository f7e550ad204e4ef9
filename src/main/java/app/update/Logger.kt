package app.update

/**
 * Receives log lines with the tag of the part that wrote them.
 */
interface Logger {
    fun log(message: String, tag: String)

    companion object {
        // The full stack trace, causes included, as one string.
        fun describeException(e: Throwable): String = e.stackTraceToString()
    }
}
