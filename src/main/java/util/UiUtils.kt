package util

import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import app.core.UiHelper
import com.renritix.R

/**
 * Status bar colour for the connected and disconnected dashboard, and its snackbar.
 */
object UiUtils {

    fun setStatusBarOn(window: Window) {
        // The colour shows only when the window draws system bar backgrounds.
        window.statusBarColor = ContextCompat.getColor(window.context, R.color.colorPrimary)
    }

    fun setStatusBarOff(window: Window) {
        window.statusBarColor = ContextCompat.getColor(window.context, R.color.textSecondary)
    }

    fun showSnackbar(view: View, message: String) {
        UiHelper.showSnackbar(view, message)
    }
}
