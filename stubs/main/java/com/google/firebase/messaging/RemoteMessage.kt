// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a push message that
// carries its data payload as key/value pairs.
package com.google.firebase.messaging

/** A push message; [data] is its data payload. */
class RemoteMessage(val data: Map<String, String>)
