// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here): a plain
// service with the callbacks that receive push messages and new device tokens. Nothing arrives
// over the network; a message or token reaches the service only through a direct call.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Base of the service that receives push messages. */
abstract class FirebaseMessagingService : Service() {

    /** Called for each push message received. */
    open fun onMessageReceived(message: RemoteMessage) {
    }

    /** Called when a new registration token is issued for this device. */
    open fun onNewToken(token: String) {
    }

    override fun onBind(intent: Intent): IBinder? = null
}
