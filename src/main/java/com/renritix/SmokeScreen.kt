package com.renritix

import android.app.Application
import com.renritix.sdns.service.NodeThread

/**
 * The application; it holds the [NodeThread] that runs the bundled node script.
 */
class SmokeScreen : Application() {
    private var nodeThread: NodeThread? = null

    /** Runs the node script, unless it is already running. */
    fun startVpn() {
        // A new NodeThread only when none exists or its thread has ended; startThread is called
        // either way.
        if (nodeThread?.thread?.isAlive != true) nodeThread = NodeThread(this)
        nodeThread?.startThread()
    }

    /** Stops the node script; the next start runs it on a new thread. */
    fun stopVpn() {
        nodeThread?.stopThread()
        nodeThread = null
    }
}
