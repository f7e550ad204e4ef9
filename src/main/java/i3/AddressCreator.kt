package i3

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/** Resolves host names asynchronously and/or on-demand. */
open class AddressCreator(open val creator: (forceRecall: Boolean) -> Pair<Array<InetAddress>?, Exception?>,
                          val fallback: (() -> Array<InetAddress>)?, val hostName: String?, val hostAddress: String?, private val staticAddresses: Boolean = false) {
    /**
     * This uses fixed addresses, and the creator ignores forceRecall.
     */
    constructor(addresses: Array<InetAddress>, hostName: String?, hostAddress: String?) : this({ addresses to null }, null, hostName, hostAddress)

    // (exception, resolvedAddresses) -> whether callback should be kept registered; value null = always called, true = only on success, false = only on failure
    val callbacks by lazy { mutableMapOf<(e: Exception?, inetAddresses: Array<InetAddress>?) -> Boolean, Boolean?>() }

    private var addresses: Array<InetAddress>? = null
    var failure: Exception? = null
        private set
    private var resolved = false
    /** Guards [callbacks]. */
    private val lock = ReentrantLock()
    /** Held while resolving. */
    private val resolveLock = ReentrantLock()

    fun notifyCallbacks() {
        lock.withLock {
            if (callbacks.isNotEmpty()) {
                // Iterating over a copy lets callbacks be removed from the live map during the
                // loop without a concurrent modification error.
                callbacks.toMap().forEach { (callback, isSuccess) ->
                    val keepCallback = if (isSuccess == null) callback(failure, addresses) else {
                        if (isSuccess) {
                            // Success-only callbacks are skipped while no addresses exist and
                            // stay registered for a later result.
                            if (addresses != null) callback(null, addresses!!) else true
                        } else {
                            // Failure-only callbacks likewise stay registered while no failure
                            // is present.
                            if (failure != null) callback(failure!!, null) else true
                        }
                    }
                    if (!keepCallback) callbacks.remove(callback)
                }
            }
        }
    }

    open fun getResolvedAddresses(): Array<InetAddress> {
        if (failure != null) throw IllegalStateException("Resolving failed with $failure, cannot retrieve results")
        return addresses ?: throw IllegalStateException("resolve() hasn't been called")
    }

    open fun peekAddresses(): Array<InetAddress>? = addresses

    fun isResolved(): Boolean = resolved

    fun isStaticAddresses(): Boolean = staticAddresses

    fun isResolving(): Boolean = resolveLock.isLocked

    /** Removes callback specified by its [id] (as returned by [whenResolveFinished] or [whenResolveFinishedSuccessfully]) */
    fun removeCallback(id: Int) {
        // -1 is the id handed out when a callback was consumed immediately, so there is nothing to
        // remove.
        if (id == -1) return
        lock.withLock {
            // Ids are lambda hash codes, so every callback that shares the given hash is removed.
            callbacks.keys.filter { it.hashCode() == id }.forEach { callbacks.remove(it) }
        }
    }

    /**
     * This clears results but keeps registered callbacks.
     */
    fun reset() {
        failure = null
        addresses = null
        resolved = false
    }

    fun clearCallbacks() {
        lock.withLock {
            callbacks.clear()
        }
    }

    open fun resolve(forceRecall: Boolean, runResolveNow: Boolean) {
        // This is set before the already-resolved check, so isResolved() reports true even when
        // this call throws.
        resolved = true
        val wasResolved = addresses != null
        if (wasResolved && !forceRecall) throw IllegalStateException("resolve() has already been called and force is false")
        resolveLock.withLock {
            // wasResolved is sampled before the lock is taken. A waiter that finds addresses
            // already filled by another thread skips the creator unless this call was forced.
            if (wasResolved || addresses == null) {
                val pair = creator(forceRecall)
                // The creator must report either addresses or an exception. If both are null, this
                // throws and leaves the previous addresses and failure unchanged.
                if (pair.first == null && pair.second == null) throw IllegalStateException("Either the resolved addresses or the occurred exception may be null, not both")
                // The fallback is consulted only when the creator returns no addresses. In that
                // case the creator's exception is kept only if the fallback is absent.
                val addrs = (if (pair.first == null) fallback?.invoke() else pair.first)?.let { arr -> //sort IPv6 to the end
                    arr.sortedWith(compareBy<InetAddress> { if (it is Inet4Address) 0 else 1 }).toTypedArray()
                }
                addresses = addrs
                failure = if (addrs == null) pair.second else null
                notifyCallbacks()
            }
        }
    }

    /** Resolves again if [renew] or nothing was resolved yet, and returns the addresses; null if resolving failed. */
    fun resolveAddresses(renew: Boolean): Array<InetAddress>? {
        if (renew || !isResolved()) resolve(true, true)
        return peekAddresses()
    }

    /** Resolves if no result is present yet and returns the addresses. Throws an exception, if resolving failed. */
    open fun resolveOrGetResult(retryIfError: Boolean = false, runResolveNow: Boolean = false): Array<InetAddress> {
        // With retryIfError, an earlier failure is ignored. Otherwise that failure is rethrown
        // without resolving again.
        if (!retryIfError && failure != null) throw IllegalStateException("Resolving failed with $failure, cannot retrieve results")
        resolveLock.withLock {
            // resolveLock is reentrant, so resolve() can take it again on this thread. The result
            // is only produced when nothing is present yet, so a forced call never throws here.
            if (addresses == null) resolve(retryIfError, runResolveNow)
            return getResolvedAddresses() //throws if null
        }
    }

    /** Resolves if no result is present yet and returns the addresses. Returns null, if resolving failed. */
    open fun resolveOrGetResultOrNull(retryIfError: Boolean = false, runResolveNow: Boolean = false): Array<InetAddress>? {
        // A previous failure returns null without retrying, unless retryIfError is true.
        if (!retryIfError && failure != null) return null
        resolveLock.withLock {
            if (addresses == null) resolve(retryIfError, runResolveNow)
            return peekAddresses()
        }
    }

    /** Registers callback which is called when resolving is finished. Callback receives the value of [failure] and the addresses and returns whether it should remain registered.
     * @param callOnResolved Call callback immediately if a result is already present.
     * @return id of the registered callback, or -1 if it was called immediately and asked not to remain registered. */
    fun whenResolveFinished(callOnResolved: Boolean = false, block: (Exception?, Array<InetAddress>?) -> Boolean): Int {
        lock.withLock {
            // A callback runs immediately only if a result exists. If it returns false, it is
            // never stored.
            val keepCallback = if (callOnResolved && isResolved() && (failure != null || addresses != null)) {
                block(failure, addresses)
            } else true

            return if (keepCallback) {
                // The map key is the lambda itself, so registering the same instance twice keeps a
                // single entry.
                callbacks[block] = null
                block.hashCode()
            } else -1
        }
    }

    /** Registers callback to call when addresses are resolved successfully, returning whether it should remain registered.
     * @param onlyFutureResults If false and addresses are already present, the callback is called immediately.
     * @return id of the registered callback, or -1 if it was called immediately and asked not to remain registered. */
    fun whenResolveFinishedSuccessfully(onlyFutureResults: Boolean = false, block: (Array<InetAddress>) -> Boolean): Int {
        lock.withLock {
            if (!onlyFutureResults && isResolved()) {
                val current = addresses
                if (current != null) {
                    if (block(current)) {
                        // Success-only callbacks are wrapped and stored with true, so
                        // notifyCallbacks passes non-null addresses and the !! holds there.
                        val callback: (Exception?, Array<InetAddress>?) -> Boolean = { _, addresses -> block(addresses!!) }
                        callbacks[callback] = true
                        return callback.hashCode()
                    }
                    return -1
                }
            }
            val callback: (Exception?, Array<InetAddress>?) -> Boolean = { _, addresses -> block(addresses!!) }
            callbacks[callback] = true
            return callback.hashCode()
        }
    }

    enum class ResolveType {
        /** Resolves on the calling thread when a result is requested */
        BLOCKING,
        /** Resolves in a lazily started coroutine, which is started and waited for when a result is requested */
        ASYNC_BLOCKING,
        /** Resolves in a coroutine which is started immediately */
        ASYNC_EAGER
    }

    companion object {
        val systemResolver: ((hostname: String) -> Array<InetAddress>) = { InetAddress.getAllByName(it) }
        /** overwritable method to resolve host names */
        var resolver: ((hostname: String) -> Array<InetAddress>) = systemResolver

        /** returns a creator which resolves to the already known address */
        fun fromHostAddress(hostAddress: String, hostName: String? = null) =
            AddressCreator({
                try {
                    // With a hostName, the parsed address bytes are rewrapped under that name so
                    // that no reverse lookup is attempted.
                    arrayOf<InetAddress>(if (hostName == null) InetAddress.getByName(hostAddress) else InetAddress.getByAddress(hostName, InetAddress.getByName(hostAddress).address)) to null
                } catch (e: Exception) {
                    // The exception is printed and is also returned, so the failure still reaches
                    // failure and the callbacks.
                    e.printStackTrace()
                    null to e
                }
            }, null, hostName, hostAddress, true)

        /** returns a creator which resolves the host name to the provided list of addresses */
        fun fromAddresses(hostAddresses: Collection<String>, hostName: String?): AddressCreator {
            return AddressCreator({
                try {
                    hostAddresses.map { if (hostName == null) InetAddress.getByName(it) else InetAddress.getByAddress(hostName, InetAddress.getByName(it).address) }.toTypedArray() to null
                } catch (e: Exception) {
                    null to e
                }
            }, null, hostName, hostAddresses.first(), true)
        }
        /** returns a creator which resolves the host name to the provided list of addresses */
        fun fromAddressArray(hostAddresses: Array<String>, hostName: String?) = fromAddresses(listOf(*hostAddresses), hostName)

        /** Returns a creator which resolves [hostName] using [resolver] as specified by [resolveType]. [timeoutMs] limits the wait for asynchronous results, null waits indefinitely. */
        fun fromHostName(hostName: String, resolveType: ResolveType = ResolveType.BLOCKING, coroutineScope: CoroutineScope = GlobalScope, timeoutMs: Int? = 4500): AddressCreator {
            val start: () -> Pair<Array<InetAddress>?, Exception?> = {
                try {
                    resolver(hostName) to null
                } catch (e: Exception) {
                    null to e
                }
            }
            if (resolveType == ResolveType.BLOCKING) {
                // The blocking creator ignores forceRecall and runs the lookup again on every
                // resolve.
                return AddressCreator({ start() }, null, hostName, null)
            }

            // ASYNC_EAGER starts this lookup at once, while ASYNC_BLOCKING defers it until the
            // creator first runs and calls start().
            var def = coroutineScope.async(start = if (resolveType == ResolveType.ASYNC_EAGER) CoroutineStart.DEFAULT else CoroutineStart.LAZY) { start() }
            val creator: (Boolean) -> Pair<Array<InetAddress>?, Exception?> = { forceRecall ->
                var waitedMs = 0
                val res: Pair<Array<InetAddress>?, Exception?> = if (forceRecall && resolveType == ResolveType.ASYNC_EAGER) {
                    // A forced recall in eager mode starts a fresh lookup rather than reusing def,
                    // whose completed result would otherwise be returned again.
                    val defInstant = coroutineScope.async { start() }
                    defInstant.start()

                    // This polls every 5 ms instead of awaiting, so the calling thread blocks
                    // without needing a coroutine context. The default of 4500 allows about 900
                    // polls before giving up.
                    while (!defInstant.isCompleted && (timeoutMs == null || waitedMs < timeoutMs)) {
                        Thread.sleep(5)
                        waitedMs += 5
                    }

                    if (defInstant.isCompleted) {
                        defInstant.getCompleted()
                    } else {
                        defInstant.cancel()
                        null to TimeoutException("Timeout of $timeoutMs exceeded")
                    }
                } else {
                    def.start()

                    while (!def.isCompleted && (timeoutMs == null || waitedMs < timeoutMs)) {
                        Thread.sleep(5)
                        waitedMs += 5
                    }

                    if (def.isCompleted) {
                        def.getCompleted()
                    } else {
                        def.cancel()
                        null to TimeoutException("Timeout of $timeoutMs exceeded")
                    }
                }
                if (res.first == null) { //prepare a new resolving for the next call, if this one failed
                    // Only a failed attempt replaces the deferred, so a successful result keeps
                    // being returned by later non-forced calls without resolving again.
                    def = coroutineScope.async(start = if (resolveType == ResolveType.ASYNC_EAGER) CoroutineStart.DEFAULT else CoroutineStart.LAZY) { start() }
                }
                res
            }
            return AddressCreator(creator, null, hostName, null)
        }
    }
}
