// Stand-in for the Node.js runtime behind NodeThread's native calls (libnative-lib / libnode):
// a Robolectric shadow that runs the arguments with Debian's `node` as a child process.
// Register it with @Config(shadows = [ShadowNodeThread::class]); that also instruments NodeThread,
// so its System.loadLibrary calls are skipped.
package com.renritix.sdns.service

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Collections
import kotlin.concurrent.thread

@Implements(value = NodeThread::class, isInAndroidSdk = false)
class ShadowNodeThread {

    /**
     * Runs `node` with [arguments] (the first one is the program name) and waits for it to end;
     * an interrupt of the waiting thread ends the process. Returns its exit code.
     */
    @Implementation
    fun startNodeWithArguments(arguments: Array<String>): Int? {
        val child = ProcessBuilder(*arguments).redirectErrorStream(true).start()
        process = child
        thread(isDaemon = true, name = "node output") {
            child.inputStream.bufferedReader().forEachLine { output.add(it) }
        }
        return try {
            child.waitFor()
        } catch (e: InterruptedException) {
            child.destroy()
            child.waitFor()
        }
    }

    companion object {
        /** The node process of the last start. */
        @JvmStatic
        @Volatile
        var process: Process? = null

        /** The lines node has printed. */
        @JvmStatic
        val output: MutableList<String> = Collections.synchronizedList(mutableListOf())

        init {
            Runtime.getRuntime().addShutdownHook(Thread { process?.destroyForcibly() })
        }
    }
}
