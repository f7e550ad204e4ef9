package com.renritix.sdns.service

import android.content.Context
import java.io.InputStream

class NodeThread(private val context: Context) : Runnable {
    val tag = "NodeThread"
    var scriptStream: InputStream
    var thread: Thread? = Thread(this, "NodeThread")

    init {
        System.loadLibrary("native-lib")
        System.loadLibrary("node")
        scriptStream = context.assets.open("wsProxyClient.js")
    }

    private external fun startNodeWithArguments(arguments: Array<String>): Int?

    fun startThread() {
        // A thread that has not been started yet is not alive, so the first call starts it. A
        // thread that has already run cannot start again, so a new one runs the script afresh.
        if (thread?.isInterrupted == true || thread?.isAlive == false) {
            if (thread?.state != Thread.State.NEW) {
                scriptStream = context.assets.open("wsProxyClient.js")
                thread = Thread(this, "NodeThread")
            }
            thread?.start()
        }
    }

    fun stopThread() {
        thread?.interrupt()
    }

    override fun run() {
        try {
            val buf = ByteArray(16 * 1024)
            val script = StringBuilder()
            var len: Int
            // Reading stops when read returns -1 at end of stream.
            while (scriptStream.read(buf).also { len = it } > 0) {
                script.append(String(buf, 0, len, Charsets.UTF_8))
            }
            // The asset stream is read once; a restart in startThread opens it again.
            scriptStream.close()
            // The whole script is passed as one argument after "-e" and run as inline code, with
            // "node" as the program name.
            val args = arrayOf("node", "-e", script.toString())
            startNodeWithArguments(args)
        } catch (ex: Throwable) {
            loge("NodeThread Failed to run node js", ex.message)
        }
    }
}
