package com.renritix

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renritix.sdns.data.entity.DnsServer
import com.renritix.sdns.data.local.database.DatabaseManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Drops the singletons that would outlive a test's application: the database and the view-model
 * factory, which keeps the first application it was given (later tests would read its preferences
 * and database).
 */
fun resetAppState() {
    val database = DatabaseManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (database.get(null) as DatabaseManager?)?.close()
    database.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}

/** The device's network counts as connected (validated). */
fun validatedNetwork(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** A validated network, and the "apiUrl" setting pointed at [url]. */
fun useApi(context: Context, url: String) {
    context.getSharedPreferences("SECURE_DNS", Context.MODE_PRIVATE).edit().putString("apiUrl", url).commit()
    validatedNetwork(context)
}

/** The system lists [service] as running, as ServiceUtils.isServiceRunning asks it. */
fun runningService(context: Context, service: Class<*>) =
    shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
        this.service = ComponentName(context, service)
    }))

fun storedServers(context: Context): List<DnsServer> =
    runBlocking { DatabaseManager.getDatabase(context).dnsServerDao().getAllServers() }

fun store(context: Context, vararg servers: DnsServer) =
    runBlocking { DatabaseManager.getDatabase(context).dnsServerDao().insertAll(arrayListOf(*servers)) }

/** Runs the main looper (its clock too) until [condition] holds; work on other threads gets real time. */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
    }
}

/** Waits as [waitUntil] does until [get] gives a value. */
fun <T> waitFor(get: () -> T?): T {
    var value: T? = null
    waitUntil { get().also { value = it } != null }
    return value!!
}

/** Texts of the visible TextViews under [view] with the given id. */
fun texts(view: View, id: Int): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view.id == id && view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
    else -> emptyList()
}

/** Registrations the app's LocalBroadcastManager holds; a receiver registered twice counts twice. */
fun localRegistrations(context: Context): Int =
    (LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
        .get(LocalBroadcastManager.getInstance(context)) as Map<*, *>).values.sumOf { (it as List<*>).size }

/** Pauses and resumes the screen, which must then hold the same local receivers as before. */
fun <T : Activity> ActivityController<T>.pauseAndResume(): ActivityController<T> {
    val registered = localRegistrations(get())
    pause().resume()
    assertEquals("local receivers after a pause and resume", registered, localRegistrations(get()))
    return this
}
