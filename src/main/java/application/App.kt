package application

import cache.CachedResponse

/** What the app's DNS service shares in the process. */
class AppState {
    val cache = ResponseCache()
}

/** Cached DNS answers, kept until the service clears them. */
class ResponseCache {
    private val responses = mutableListOf<CachedResponse>()

    /**
     * Returns a copy, so callers can iterate while the cache changes.
     */
    fun responses(): List<CachedResponse> = synchronized(responses) { responses.toList() }

    fun removeResponses(removed: List<CachedResponse>) {
        // Matches by data class equality: name, type and records must all be equal.
        synchronized(responses) { responses.removeAll(removed) }
    }
}

/**
 * One per process.
 */
val app = AppState()
