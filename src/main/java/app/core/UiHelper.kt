package app.core

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.renritix.R
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Input checks, keyboard, window lock and snackbars shared by the server screens.
 */
object UiHelper {

    private val hostNamePattern =
        Regex("^([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(/\\S*)?$")

    /**
     * Four dot-separated decimal parts, each 0..255.
     */
    fun isValidIpv4(address: String): Boolean {
        val parts = address.split(".")
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it.isDigit() } && part.toInt() <= 255
        }
    }

    /**
     * A textual IPv6 address; only text holding a ':' is parsed, so no name is looked up.
     */
    fun isValidIpv6(address: String): Boolean {
        if (!address.contains(":") || !address.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' }) {
            return false
        }
        return try {
            InetAddress.getByName(address) is Inet6Address
        } catch (e: Exception) {
            // Any parse failure counts as invalid instead of reaching the caller.
            false
        }
    }

    /**
     * A host name whose last label starts with a letter, optionally followed by a path such as
     * "/dns-query".
     */
    fun isValidHostName(hostName: String): Boolean {
        // 253 characters is the longest name in dotted text; any path counts toward it too.
        return hostName.length <= 253 && hostNamePattern.matches(hostName)
    }

    fun hideKeyboard(window: Window) {
        val inputMethodManager =
            window.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Blocks touches on the screen while work is running.
     */
    fun lockWindow(window: Window) {
        // Passing the flag as its own mask changes only that bit and leaves the window's other
        // flags as they were.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    fun unlockWindow(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * Takes the screen back to its idle state: touches allowed, keyboard hidden.
     */
    fun resetWindow(window: Window) {
        unlockWindow(window)
        hideKeyboard(window)
    }

    /**
     * Locks are not counted: one hideLoading or unlockWindow undoes any number of earlier locks.
     */
    fun showLoading(window: Window) {
        lockWindow(window)
    }

    fun hideLoading(window: Window) {
        unlockWindow(window)
    }

    fun showSnackbar(view: View, message: String, context: Context = view.context) {
        makeSnackbar(view, message, context, R.color.snackBack).show()
    }

    fun showSuccessSnackbar(view: View, message: String, context: Context = view.context) {
        makeSnackbar(view, message, context, R.color.colorPrimary).show()
    }

    fun showErrorSnackbar(view: View, message: String) {
        makeSnackbar(view, message, view.context, R.color.errorRed).show()
    }

    fun showError(view: View, message: String) {
        showErrorSnackbar(view, message)
    }

    fun showMessage(view: View, message: String) {
        showSnackbar(view, message)
    }

    /**
     * context supplies both the colour and the duration, so it may differ from the view's own
     * context.
     */
    private fun makeSnackbar(view: View, message: String, context: Context, colorId: Int): Snackbar {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // The LENGTH_LONG given to make is replaced by the resource value, read as milliseconds.
        snackbar.duration = context.resources.getInteger(R.integer.show_snack_duration)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(context, colorId))
        return snackbar
    }
}
