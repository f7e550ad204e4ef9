package dialogs

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/** A dialog with a spinner, [titleRes] and [messageRes], that the user cannot cancel. */
class LoadingDialog(context: Context, titleRes: Int, messageRes: Int) : AlertDialog(context) {
    init {
        setTitle(titleRes)
        setMessage(context.getString(messageRes))
        setView(ProgressBar(context))
        // Back presses and outside taps do not dismiss it; the caller must close it.
        setCancelable(false)
    }
}
