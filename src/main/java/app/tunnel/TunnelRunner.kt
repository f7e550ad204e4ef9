/*
 * Relays packets between a device's read and write descriptors and a PacketProxy, with a
 * ProxyPacketBuffer and a shared TunnelState in between. run() wraps the two ends as streams and
 * StructPollfd entries and creates a pipe that is polled only for error conditions. It then starts
 * a proxy thread that polls the device together with queued pollable packets, and, unless mode is
 * ONLY_POLLABLE, a device thread that handles non-pollable pending packets. Both threads hold a
 * read lock on stateLock while they run, and releaseResources takes the write lock to close the
 * pipe, reset the buffer and run the actions queued by runWhenReady. stop() or a reported error
 * clears running, which makes both loops exit.
 */
package app.tunnel

import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.OsConstants.POLLERR
import android.system.OsConstants.POLLHUP
import android.system.OsConstants.POLLIN
import android.system.OsConstants.POLLNVAL
import android.system.OsConstants.POLLOUT
import android.system.StructPollfd
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.util.concurrent.locks.ReentrantReadWriteLock

internal open class TunnelRunner(
    val packetProxy: PacketProxy,
    val trafficStats: TrafficStats,
    socketProtector: ProxyBase.SocketProtector,
    logger: Logger?,
    errorLogger: ErrorLogger?
) : ProxyBase(socketProtector, logger, errorLogger) {

    /**
     * Only readFromDevice uses this buffer, from the proxy thread; each read is copied out with
     * copyOfRange before sending, so the next read can overwrite it.
     */
    private val buffer = ByteArray(32767)
    /**
     * Volatile because both worker threads, stop() and notifyError all read or clear it.
     */
    @Volatile
    var running = true
        private set
    /**
     * When this list is empty, an exception in either worker thread is rethrown instead of
     * reported.
     */
    private val errorCallbacks = mutableListOf<(Throwable) -> Unit>()

    private var deviceInput: FileInputStream? = null
    private var deviceOutput: FileOutputStream? = null
    private var tunnel: ProxyPacketBuffer? = null

    /**
     * Both ends of the pipe from createPipe are kept here so that releaseResources can close them.
     */
    private val pipeDescriptors = mutableListOf<FileDescriptor>()

    /**
     * True only while the proxy thread is inside pollWithRetry.
     */
    @Volatile
    private var pollWaiting = false

    private var proxyThread: Thread? = null
    private var deviceThread: Thread? = null
    /**
     * Stays false from run() until releaseResources completes; runWhenReady queues callbacks in
     * pendingActions until then.
     */
    private var ready = false
    private val pendingActions = mutableListOf<() -> Unit>()
    private val stateLock = ReentrantReadWriteLock()
    var stopped = false
        private set
    private var tunnelState: TunnelState? = TunnelState(logger)
    /**
     * True while the proxy thread's body is running; stop() releases resources itself only when
     * this is false.
     */
    private var loopActive = false

    /**
     * Counts IOExceptions other than interruptions from runWithRetry over the runner's life,
     * across all actions; the hundredth is rethrown.
     */
    private var writeFailures = 0
    /**
     * Only ONLY_POLLABLE changes behaviour here: it stops the device thread from being created.
     */
    var mode = PollMode.MIXED

    internal enum class PollMode {
        MIXED, ONLY_POLLABLE, NO_POLLABLE
    }


    open fun run(readEnd: ParcelFileDescriptor, writeEnd: ParcelFileDescriptor){
        running = true
        ready = false

        logger?.info("run() called.")
        val errorDescriptor = createPipe()

        logger?.info("Creating device polls")

        val myDeviceInput = FileInputStream(readEnd.fileDescriptor)
        val myDeviceOutput = FileOutputStream(writeEnd.fileDescriptor)
        deviceInput = myDeviceInput
        deviceOutput = myDeviceOutput
        val deviceInputPipe = fromInputStream(myDeviceInput)
        // When the read and write ends are the same descriptor, one StructPollfd serves both
        // directions, so poll never gets the same descriptor twice.
        val deviceOutputPipe =
            if (readEnd == writeEnd) deviceInputPipe else fromOutputStream(myDeviceOutput)

        logger?.info("Device polls created")

        logger?.info("Creating proxy polls")
        logger?.info("Proxy polls created")

        logger?.info("Creating tunnel handle")

        // If there is no state, run() returns with the streams open but no threads started.
        val state = tunnelState ?: return
        tunnel = ProxyPacketBuffer(this, state, trafficStats)
        trafficStats.session = tunnel
        packetProxy.attach(tunnel!!)
        logger?.info("Tunnel handle created")

        logger?.info("Launching threads...")

        // Example: with a single shared descriptor and queued packets, that one entry asks for
        // POLLIN|POLLOUT and the output events become 0; with separate descriptors, input asks for
        // POLLIN and output for POLLOUT.
        val queuedInEvents = if (readEnd == writeEnd) (POLLIN or POLLOUT) else POLLIN
        val queuedOutEvents = if (readEnd == writeEnd) 0 else POLLOUT

        proxyThread = Thread {
            loopActive = true
            logger?.info("Proxy started on thread ${Thread.currentThread().name}")
            // The read lock is held for the thread's whole lifetime, so releaseResources on
            // another thread cannot take the write lock until this thread ends.
            val readHolder = stateLock.readLock()
            readHolder.lock()
            try {
                try {
                    while (running) {
                        val t = tunnel
                        if (t != null && t.hasQueuedPackets()) {
                            // Output is set before input on purpose: when both names refer to the
                            // same StructPollfd, the input setting is the one that stays.
                            setEvents(deviceOutputPipe, queuedOutEvents)
                            setEvents(deviceInputPipe, queuedInEvents)
                        } else {
                            setEvents(deviceOutputPipe, 0)
                            setEvents(deviceInputPipe, POLLIN)
                        }
                        // Also returns the queued packets whose descriptors were added, so they
                        // can be checked after the poll.
                        val pair = buildPollSet(errorDescriptor, deviceOutputPipe, deviceInputPipe)
                        val polls = pair.first
                        val pending = pair.second

                        tunnelState?.setPolling(true)
                        tunnel?.isThreadsafe = tunnelState?.isActive() ?: true
                        pollWaiting = true
                        // Polls with a 5 ms timeout, so the loop wakes up regularly to see newly
                        // queued packets and changes to running.
                        val success = pollWithRetry(polls, 5)
                        pollWaiting = false
                        // running is read once after the poll so that the branch below and the
                        // sleep agree on one value.
                        val keepRunning = running
                        if (keepRunning && success) {
                            when {
                                // Checked in order: device errors, then any event on the error
                                // pipe, then descriptors that have become invalid; the first match
                                // ends the loop.
                                hasError(deviceInputPipe) || hasError(deviceOutputPipe) -> {
                                    logger?.info("Device pipe has read event ${deviceInputPipe.revents} instead of 0.")
                                    running = false
                                }

                                errorDescriptor.revents.toInt() != 0 -> {
                                    logger?.info("Error struct read returned ${errorDescriptor.revents} instead of 0.")
                                    running = false
                                }

                                !deviceInputPipe.fd.valid() || !deviceOutputPipe.fd.valid() -> {
                                    logger?.info("Device filed descriptors became invalid")
                                    running = false
                                }

                                else -> {
                                    // Queued pollable packets are handled before writing to or
                                    // reading from the device.
                                    if (pending.isNotEmpty()) {
                                        runWithRetry { handlePackets(pending, true) }
                                    }

                                    if (hasRevent(deviceOutputPipe, POLLOUT)) {
                                        runWithRetry { writeToDevice(myDeviceOutput) }
                                    }

                                    if (hasRevent(deviceInputPipe, POLLIN)) {
                                        runWithRetry { readFromDevice(myDeviceInput) }
                                    }
                                    Thread.sleep(1)
                                }
                            }
                        } else if (keepRunning) {
                            // A failed or interrupted poll still sleeps 1 ms, so the loop does not
                            // spin.
                            Thread.sleep(1)
                        }
                    }
                } catch (e: java.io.InterruptedIOException) {
                    errorLogger?.logError(e, false)
                    running = false
                } catch (_: InterruptedException) {
                    running = false
                } catch (e: Exception) {
                    // With no callbacks registered, the exception escapes and ends the thread
                    // uncaught; running is cleared first so the device thread stops too.
                    if (errorCallbacks.isEmpty()) { running = false; throw e }
                    // notifyError clears running and interrupts both threads, which ends this
                    // loop.
                    notifyError(e)
                }
                // Waits for the device thread while this thread still holds its read lock, so
                // resources are released only after both loops have stopped.
                deviceThread?.join()
            } catch (_: InterruptedException) {
                // interrupted while waiting for the device thread to finish
            } finally {
                logger?.info("Proxy thread ended.")
                loopActive = false
                readHolder.unlock()
                // Called after the read lock is released, so taking the write lock cannot deadlock
                // on this thread's own hold.
                releaseResources()
            }
        }

        if(mode != PollMode.ONLY_POLLABLE)
            // Handles the packets that cannot be polled, checking roughly every millisecond.
            deviceThread = Thread {
                logger?.info("Non-pollable proxy started on thread ${Thread.currentThread().name}")
                val readHolder = stateLock.readLock()
                readHolder.lock()
                try {
                    while (running) {
                        // Mirrors the proxy thread's state update, but reports false to
                        // setPolling.
                        tunnelState?.setPolling(false)
                        tunnel?.isThreadsafe = tunnelState?.isActive() ?: true
                        val nonPollable = tunnelState?.pendingPackets()
                        if (!nonPollable.isNullOrEmpty()) {
                            // canPoll is false, so poll error flags are ignored and the packets it
                            // completes are passed to onPacketsFailed.
                            handlePackets(nonPollable, false)
                        }
                        Thread.sleep(1)
                    }
                } catch (_: InterruptedException) {
                    running = false
                } catch (e: InterruptedIOException) {
                    errorLogger?.logError(e, false)
                    running = false
                } catch (e: Exception) {
                    if (errorCallbacks.isEmpty()) { running = false; throw e }
                    notifyError(e)
                } finally {
                    readHolder.unlock()
                }
                logger?.info("Non-pollable proxy ended. Should run: $running")
            }

        // Both threads start and run() returns right away; its work continues on the threads.
        proxyThread?.start()
        deviceThread?.start()

        logger?.info("Done with run().")
    }

    /**
     * The stopped flag makes stop() take effect only once; later calls only log.
     */
    fun stop(){
        logger?.info("stop() called")
        if (!stopped) {
            stopped = true
            running = false
            packetProxy.stop()
            cleanup()
            // If the proxy loop never started or has already ended, nothing else will release
            // resources, so stop() does it here.
            if (!loopActive) {
                releaseResources()
            }
            tunnel?.reset(true)
            tunnel = null
            deviceInput?.let { StreamUtils.close(it) }
            deviceOutput?.let { StreamUtils.close(it) }
        }
    }

    /**
     * EBADF means the descriptor is already closed, so it is ignored without logging or calling
     * the callback.
     */
    private fun tryClosing(descriptor: FileDescriptor, callback: ((e: Exception) -> Unit)? = null) {
        try {
            Os.close(descriptor)
        } catch (e: Exception) {
            if (e is ErrnoException && e.errno == OsConstants.EBADF) {
                return
            }
            errorLogger?.logError(e, false)
            callback?.invoke(e)
        }
    }

    /**
     * Other IOExceptions are counted and ignored until writeFailures reaches 100; interruptions
     * are always rethrown so the loop can end.
     */
    private fun runWithRetry(action: () -> Unit) {
        try {
            action()
        } catch (e: IOException) {
            if (e is java.io.InterruptedIOException) {
                throw e
            }
            writeFailures += 1
            if (writeFailures >= 100) {
                throw e
            }
        }
    }

    private fun setEvents(pollfd: StructPollfd, events: Int) {
        pollfd.events = events.toShort()
    }

    /**
     * The infix `and` binds tighter than `!=`, so this tests (revents & event) != 0.
     */
    private fun hasRevent(pollfd: StructPollfd, event: Int) : Boolean{
        return pollfd.revents.toInt() and event != 0
    }

     private fun cleanup(){
        logger?.verbose { "cleanup() called" }
        trafficStats.session = null
        proxyThread?.interrupt()
        deviceThread?.interrupt()
        errorCallbacks.clear()
        packetProxy.clear()
    }

    private fun createPipe(): StructPollfd{
        val descriptors = Os.pipe()
        pipeDescriptors.addAll(descriptors)

        val errorDescriptor = StructPollfd()
        errorDescriptor.fd = descriptors[0]
        // Only error conditions are requested, so any nonzero revents on this entry means the pipe
        // broke and the proxy loop ends.
        errorDescriptor.events = (POLLERR or POLLHUP or POLLNVAL).toShort()

        return errorDescriptor
    }

    private fun fromInputStream(stream: FileInputStream): StructPollfd {
        val device = StructPollfd()
        device.fd = stream.fd
        return device
    }

    private fun fromOutputStream(stream: FileOutputStream): StructPollfd {
        val device = StructPollfd()
        device.fd = stream.fd
        return device
    }

    private fun buildPollSet(
        errorPipe: StructPollfd,
        deviceOutputPipe: StructPollfd,
        deviceInputPipe: StructPollfd
    ): Pair<Array<StructPollfd>, List<Packet>> {
        // The poll array always starts with error pipe, device input and device output; queued
        // packets add their own descriptors after these three. Example: three queued packets with
        // descriptors give six entries.
        val queued = tunnelState?.queuedPackets()
        if (queued.isNullOrEmpty()) {
            return arrayOf(errorPipe, deviceInputPipe, deviceOutputPipe) to emptyList()
        } else {
            // The queue is read a second time; if the state has disappeared meanwhile, an empty
            // poll set is returned.
            val current = tunnelState?.queuedPackets() ?: return arrayOf<StructPollfd>() to emptyList()
            val packets = ArrayList<Packet>(current.size + 1)
            val polls = ArrayList<StructPollfd>(current.size + 4 + 1)
            polls.addAll(listOf(errorPipe, deviceInputPipe, deviceOutputPipe))
            for (packet in current) {
                // Stopping while the set is built returns only the packets added so far.
                if (!running) break
                (packet as PollablePacket).pollfd()?.apply {
                    this.events = POLLIN.toShort()
                }
                packet.pollfd()?.let { polls.add(it) }
                // Packets whose pollfd() is null are still returned, but have no poll entry.
                packets.add(packet)
            }
            return polls.toTypedArray() to packets
        }
    }

    fun addErrorCallback(callback: (Throwable) -> Unit) {
        errorCallbacks.add(callback)
    }

    /**
     * Callbacks run before cleanup(); cleanup() then clears them, so a later error on either
     * thread finds the list empty and is rethrown.
     */
    private fun notifyError(e: Throwable) {
        logger?.verbose { "Caught exception $e, will be passed to exception callbacks." }

        for (errorCallback in errorCallbacks) {
            errorCallback.invoke(e)
        }

        running = false
        cleanup()
    }

    private fun releaseResources() {
        // Read locks held by this thread are dropped before taking the write lock and restored afterwards.
        var acquiredReadLocks = 0
        val writeLock = stateLock.writeLock()
        val writeHolds = stateLock.writeHoldCount
        val readHolder = stateLock.readLock()
        // A thread that holds only read locks would wait forever for the write lock, since
        // ReentrantReadWriteLock cannot upgrade a read lock. Example: a caller holding two read
        // holds drops both, locks, and takes both back again.
        if (writeHolds == 0) {
            acquiredReadLocks = stateLock.readHoldCount
        }
        repeat(acquiredReadLocks) {
            readHolder.unlock()
        }
        writeLock.lock()
        try {
            proxyThread = null
            deviceThread = null
            for (descriptor in pipeDescriptors) {
                tryClosing(descriptor)
            }
            pipeDescriptors.clear()
            // Tells the state whether this release followed stop() or the loop ending by itself.
            tunnelState?.setStopped(stopped)
            tunnel?.reset(false)
            // Queued actions run while the write lock is held, so neither worker thread can be
            // running when they do.
            ready = true
            for (action in pendingActions) {
                action()
            }
            pendingActions.clear()
        } finally {
            // Read holds are taken back before the write lock is released; downgrading in this
            // order is allowed by ReentrantReadWriteLock.
            repeat(acquiredReadLocks) {
                readHolder.lock()
            }
            writeLock.unlock()
        }
    }

    /**
     * On API 23 and higher there is one poll and any error goes to the caller. Below API 23, EINTR
     * retries with the 5 ms timeout divided by the try count: 5, 2, 1, 1, 1, 0 ms, and the sixth
     * EINTR is rethrown; a retry happens only while running, otherwise the result is false.
     */
    private fun pollWithRetry(polls: Array<StructPollfd>, timeout: Int, pollTries: Int = 1) : Boolean {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                Os.poll(polls, timeout)
                return true
            }

            try {
                Os.poll(polls, timeout / pollTries)
                return true
            } catch (e: ErrnoException) {
                errorLogger?.logError(e, false)
                if (e.errno == OsConstants.EINTR) {
                    if (pollTries > maxPollTries) throw e
                    if (running) {
                        return pollWithRetry(polls, timeout, pollTries + 1)
                    }
                    return false
                } else {
                    throw e
                }
            }
        } catch (_: InterruptedException) {
            return false
        }
    }

    private val maxPollTries = 5

    /**
     * Each read becomes one packet labelled with the next tunnel token; end of stream (-1) and a
     * null tunnel drop the read without touching the stats.
     */
    private fun readFromDevice(deviceInput: InputStream) {
        val bytesRead = deviceInput.read(buffer)
        if (bytesRead == -1) {
            // do nothing
        } else {
            val tunnelToken = tunnel?.nextToken() ?: return
            trafficStats.packetsFromDevice += 1
            trafficStats.bytesFromDevice += bytesRead
            packetProxy.send(tunnelToken, buffer.copyOfRange(0, bytesRead))
        }
    }

    /**
     * Writes one queued packet for each POLLOUT event; the counters move only after the write
     * returns, so a failed write leaves them unchanged.
     */
    private fun writeToDevice(deviceOutput: OutputStream) {
        val nextPacket = tunnel?.dequeuePacket() ?: return
        logger?.debug("Writing ${nextPacket.size} bytes to device")
        deviceOutput.write(nextPacket)
        trafficStats.bytesQueuedToDevice -= nextPacket.size
        trafficStats.bytesSentToDevice += nextPacket.size

        trafficStats.packetsQueuedToDevice -= 1
        trafficStats.packetsSentToDevice += 1
    }

    /**
     * `&&` binds tighter than `||`, so POLLNVAL alone is enough, while POLLERR counts when revents
     * is nonzero.
     */
    private fun hasError(pollfd: StructPollfd): Boolean {
        return pollfd.revents.toInt() != 0 && hasRevent(pollfd, POLLERR)
                || hasRevent(pollfd, OsConstants.POLLNVAL)
    }

    /**
     * When ready, the callback runs at once on the caller's thread; otherwise it runs later inside
     * releaseResources.
     */
    fun runWhenReady(callback: () -> Unit) {
        if (ready) {
            callback()
        } else {
            pendingActions.add(callback)
        }
    }

    /**
     * Packets that are complete, or have poll errors when canPoll is true, are reported to
     * packetProxy.fail. Packets with data, or that are readable when canPoll is true, get
     * buildResult delivered. Example: an incomplete packet without data but with POLLIN under
     * canPoll is pending; the same packet with POLLERR is failed.
     */
    private fun handlePackets(packets: Collection<Packet>, canPoll: Boolean) {
        val completed = mutableListOf<Packet>()
        for (packet in packets) {
            if (!running) break
            val isComplete = packet.isComplete()
            val hasError = if (packet is PollablePacket) {
                val pollfd = packet.pollfd()
                pollfd != null && hasError(pollfd)
            } else {
                false
            }
            val shouldComplete = isComplete || (canPoll && hasError)
            val readable = if (packet is PollablePacket) {
                val pollfd = packet.pollfd()
                pollfd != null && hasRevent(pollfd, POLLIN)
            } else {
                false
            }
            val isPending = !shouldComplete && (packet.hasData() || (canPoll && readable))
            if (isPending && running) {
                val result = packet.buildResult()
                // running is checked again after buildResult(), because buildResult() may take time and stop
                // can happen meanwhile.
                if (running) {
                    // The result size is added to totalBytesRx for errors as well as data; a null
                    // result adds 0.
                    trafficStats.totalBytesRx +=
                        if (result == null) 0 else result.size()
                    if (result is DataResult) {
                        packetProxy.deliver(packet.id(), result)
                        trafficStats.updateSmoothedRtt(System.currentTimeMillis() - packet.startTime())
                        trafficStats.updateSmoothedLatency(System.currentTimeMillis() - packet.startTime())
                    } else {
                        if (result is ErrorResult) {
                            trafficStats.failedPackets += 1
                            errorLogger?.onPacketError(packet, result.error())
                            packetProxy.fail(packet, result.error())
                        } else {
                            packetProxy.fail(packet, packet.error())
                        }
                        trafficStats.updateSmoothedLatency(System.currentTimeMillis() - packet.startTime())
                    }
                    tunnel?.recordCompleted(packet)
                    completed.add(packet)
                }
                continue
            }
            if (shouldComplete) {
                // failedPackets grows even after stopping, but the failure is reported and
                // recorded only while running.
                trafficStats.failedPackets += 1
                if (running) {
                    val pollError = packet.error()
                    errorLogger?.onPacketError(packet, pollError)
                    packetProxy.fail(packet, pollError)
                    tunnel?.recordCompleted(packet)
                    completed.add(packet)
                }
                continue
            }
        }
        // The completed packets go to onPacketsCompleted from the proxy thread and to
        // onPacketsFailed from the device thread; nothing is reported once running is false.
        if (running) {
            if (canPoll) {
                tunnelState?.onPacketsCompleted(completed)
            } else {
                tunnelState?.onPacketsFailed(completed)
            }
        }
    }
}
