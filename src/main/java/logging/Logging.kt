package logging

import android.util.Log

/** Logs [message] at info level, tagged with the caller's class name. */
fun Any.logInfo(message: String) {
    // Anonymous classes have an empty simple name, which gives an empty tag.
    Log.i(javaClass.simpleName, message)
}
