// Stand-in for the android.system.Os calls that the tunnel makes and that Robolectric does not
// implement on the JVM: pipe() opens a real pipe, poll() watches real descriptors, close() closes
// them. Readability is what the descriptor reports as readable bytes (FIONREAD, through
// FileInputStream.available()); writing is taken as always possible. The other Os calls that
// Robolectric's ShadowOs implements are passed on to it.
package stubs.vpn

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowOs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.channels.Pipe
import java.util.IdentityHashMap

@Implements(Os::class)
class ShadowTunOs {

    companion object {
        /** One stream per descriptor, for available(); a new stream would attach itself to it each time. */
        private val streams = IdentityHashMap<FileDescriptor, FileInputStream>()
        /** Keeps the pipes' channels while their descriptors are in use. */
        private val pipes = mutableListOf<Pipe>()

        @JvmStatic
        @Implementation
        fun pipe(): Array<FileDescriptor> {
            val pipe = Pipe.open()
            synchronized(pipes) { pipes.add(pipe) }
            return arrayOf(Descriptors.of(pipe.source()), Descriptors.of(pipe.sink()))
        }

        /** A negative [timeoutMs] waits until a descriptor is ready. */
        @JvmStatic
        @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            while (true) {
                var ready = 0
                for (pollfd in fds) {
                    pollfd.revents = revents(pollfd).toShort()
                    if (pollfd.revents.toInt() != 0) ready++
                }
                if (ready > 0 || (timeoutMs >= 0 && System.nanoTime() >= deadline)) return ready
                try {
                    Thread.sleep(1)
                } catch (e: InterruptedException) {
                    throw InterruptedIOException("poll interrupted")
                }
            }
        }

        @JvmStatic
        @Implementation
        fun close(fd: FileDescriptor) {
            if (!fd.valid()) throw ErrnoException("close", OsConstants.EBADF)
            val stream = synchronized(streams) { streams.remove(fd) } ?: FileInputStream(fd)
            try {
                stream.close()
            } catch (e: IOException) {
                throw ErrnoException("close", OsConstants.EIO)
            }
        }

        @JvmStatic
        @Implementation
        fun sysconf(name: Int): Long =
            ReflectionHelpers.callStaticMethod(ShadowOs::class.java, "sysconf", ClassParameter.from(Int::class.javaPrimitiveType, name))

        @JvmStatic
        @Implementation
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long =
            ReflectionHelpers.callStaticMethod(
                ShadowOs::class.java, "lseek",
                ClassParameter.from(FileDescriptor::class.java, fd),
                ClassParameter.from(Long::class.javaPrimitiveType, offset),
                ClassParameter.from(Int::class.javaPrimitiveType, whence)
            )

        @JvmStatic
        fun reset() {
            synchronized(streams) { streams.clear() }
            synchronized(pipes) {
                for (pipe in pipes) {
                    try {
                        pipe.source().close()
                        pipe.sink().close()
                    } catch (e: IOException) {
                    }
                }
                pipes.clear()
            }
        }

        /** As poll(2): a negative descriptor is skipped, one that no longer reads reports POLLNVAL. */
        private fun revents(pollfd: StructPollfd): Int {
            val fd = pollfd.fd ?: return 0
            if (!fd.valid()) return 0
            val events = pollfd.events.toInt()
            var revents = 0
            if (events and OsConstants.POLLIN != 0) {
                val available = try {
                    streamOf(fd).available()
                } catch (e: IOException) {
                    return OsConstants.POLLNVAL
                }
                // A pipe whose write end is closed never shows POLLIN or POLLHUP here, as poll(2)
                // would, so such a wait runs to its timeout.
                if (available > 0) revents = revents or OsConstants.POLLIN
            }
            // POLLOUT is reported whenever asked, even on a full pipe, where poll(2) would hold it
            // back.
            if (events and OsConstants.POLLOUT != 0) revents = revents or OsConstants.POLLOUT
            return revents
        }

        private fun streamOf(fd: FileDescriptor): FileInputStream = synchronized(streams) {
            streams.keys.removeAll { !it.valid() }
            streams.getOrPut(fd) { FileInputStream(fd) }
        }
    }
}
