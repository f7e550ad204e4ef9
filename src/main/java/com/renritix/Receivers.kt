package com.renritix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Registers [onReceive] for the local broadcasts (LocalBroadcastManager) of the given actions; the
 * services send their state changes there.
 */
fun registerActionReceiver(context: Context, actions: List<String>, onReceive: (Intent?) -> Unit): BroadcastReceiver {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onReceive(intent)
        }
    }
    val filter = IntentFilter()
    actions.forEach { filter.addAction(it) }
    // Local only: broadcasts sent through Context.sendBroadcast never reach it.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    // Keep this instance; unregisterSafely needs the same one.
    return receiver
}

/**
 * Unregisters a local receiver; one that is not registered (any more) is ignored.
 */
fun unregisterSafely(context: Context, receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
}
