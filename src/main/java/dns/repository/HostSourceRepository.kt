/*
 * Writes host sources through the DAO without blocking the caller. Each method launches a
 * coroutine in the given scope (GlobalScope by default) and returns at once, so the writes finish
 * later, after the caller has moved on.
 */
package dns.repository

import app.dns.model.HostSource
import app.dns.storage.HostSourceDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HostSourceRepository(private val hostSourceDao: HostSourceDao) {

    fun insertAllAsync(sources: Collection<HostSource>, coroutineScope: CoroutineScope = GlobalScope) {
        coroutineScope.launch {
            hostSourceDao.insert(sources)
        }
    }

    fun updateAllURLsAsync(sources: Collection<HostSource>, coroutineScope: CoroutineScope = GlobalScope) {
        coroutineScope.launch {
            // URLs are updated one row at a time, keyed by each source's id, in the collection's
            // iteration order.
            for (source in sources) {
                hostSourceDao.updateUrl(source.id, source.url)
            }
        }
    }
}
