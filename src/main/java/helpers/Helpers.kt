package helpers

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import androidx.appcompat.app.AlertDialog

/** Logs [message] at debug level, tagged with the caller's class name. */
fun Any.log(message: String) {
    // The tag is the runtime class's simple name, which is empty for anonymous classes.
    Log.d(javaClass.simpleName, message)
}

/** Shows a dialog with [title] and [message]; [onPositive] is the text and action of its button. */
fun showInfoTextDialog(
    context: Context,
    title: String,
    message: String,
    onPositive: Pair<String, (DialogInterface, Int) -> Unit>? = null,
    builderCallback: (AlertDialog.Builder.() -> Unit)? = null
): AlertDialog {
    val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
    // Without onPositive the dialog has no positive button.
    onPositive?.let { (text, action) -> builder.setPositiveButton(text, action) }
    // Runs after the title, message and button are set, so it can change them.
    builderCallback?.invoke(builder)
    return builder.show()
}
