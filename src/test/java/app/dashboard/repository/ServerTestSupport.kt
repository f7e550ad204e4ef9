package app.dashboard.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Drops the database singleton and the view-model factory singleton, which keep the application of
 * the test that first made them (so later tests would read its preferences and database).
 */
fun resetServerState() {
    DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}

/** A validated network, and the "apiUrl" setting pointed at [url]. */
fun useApi(context: Context, url: String) {
    context.getSharedPreferences("SECURE_DNS", Context.MODE_PRIVATE).edit().putString("apiUrl", url).commit()
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun storedServers(context: Context): List<DnsServer> =
    runBlocking { DatabaseManager.getDatabase(context).dnsServerDao().getAllServers() }

fun store(context: Context, vararg servers: DnsServer) =
    runBlocking { DatabaseManager.getDatabase(context).dnsServerDao().insertAll(arrayListOf(*servers)) }

/** Runs the main looper and lets background work go on until [get] gives a value (at most 20 s). */
fun <T> waitFor(get: () -> T?): T {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        get()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Texts of the visible TextViews under [view] with the given id. */
fun texts(view: View, id: Int): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view.id == id && view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
    else -> emptyList()
}
