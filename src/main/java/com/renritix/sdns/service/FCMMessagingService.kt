/*
 * Handles Firebase Cloud Messaging traffic. A refreshed token is stored as not yet sent, both in
 * AppPreferences and in a DnsViewModel, and data messages carrying a type key go to handleMessage.
 * A forceNodeStart message starts NodeService unless preferences already mark the node as started.
 * Any typed message with a non-empty title and body becomes a notification from showNotification,
 * preceded by a broadcast when the app is in the foreground. Notifications dismiss themselves
 * after sixty seconds: through setTimeoutAfter from API 26, and through a delayed cancel on the
 * main looper below that.
 */
package com.renritix.sdns.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renritix.R
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import model.ServiceAction
import app.prefs2.AppPreferences
import java.util.Random
import v8.DnsViewModel

class FCMMessagingService : FirebaseMessagingService() {
    var tag = "FCMMessagingService"
    /**
     * Created in handleMessage just before its single use.
     */
    private var sessionStore: AppPreferences? = null
    private lateinit var accountViewModel: DnsViewModel

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        loge("Message Data =", remoteMessage.data)
        if (remoteMessage.data.containsKey("type")) handleMessage(remoteMessage)
    }

    override fun onNewToken(deviceToken: String) {
        // the token itself is kept out of the log
        loge("saveDeviceTokenApi Refreshed token AuthToken: ", "***")
        // The sent flag is cleared together with storing the new token, in both the preferences
        // and the view model, so both stores describe the new token as not yet sent.
        AppPreferences(this).setDeviceTokenSent(false)
        AppPreferences(this).setDeviceToken(deviceToken)
        // Built by the application-wide AndroidViewModelFactory without any owner, so each token
        // refresh creates a new instance.
        accountViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(DnsViewModel::class.java)
        accountViewModel.setDeviceTokenSent(false)
        accountViewModel.setDeviceToken(deviceToken)
    }

    fun actionOnService(context: Context, action: ServiceAction) {
        loge("actionOnService: ServiceState Actions ", action)
        val intent = Intent(context, NodeService::class.java)
        intent.action = action.name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loge(tag, "Starting the service in >=26 Mode from a Broadcast Receiver")
            context.startForegroundService(intent)
        } else {
            loge(tag, "Starting the service in <26 Mode from a Broadcast Receiver")
            context.startService(intent)
        }
    }

    /**
     * Compares this package, ignoring case, with the package of the top activity of the most
     * recent running task; a null top activity compares unequal and yields false.
     */
    fun isAppInForeground(): Boolean {
        val foregroundActivityPackageName = packageName
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getRunningTasks(1) returns at most one task; with none the app is not in the foreground.
        val foregroundTopActivity = activityManager.getRunningTasks(1).firstOrNull()?.topActivity
        return foregroundActivityPackageName.equals(
            foregroundTopActivity?.packageName,
            ignoreCase = true
        )
    }

    fun handleMessage(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.containsKey("type")) {
            // The start request is wrapped in try so that a failure to start the service is only
            // logged and the notification handling below still runs.
            val isNodeStartCall = remoteMessage.data["type"] == "forceNodeStart"
            if (isNodeStartCall) {
                try {
                    sessionStore = AppPreferences(applicationContext)
                    if (!sessionStore!!.isNodeStarted()) actionOnService(
                        this,
                        ServiceAction.START
                    )
                } catch (e: Exception) {
                    loge("startService: call error ", e.message)
                }
            }
            if (remoteMessage.data.containsKey("title") && remoteMessage.data.containsKey("body")) {
                val title = remoteMessage.data["title"].toString()
                val body = remoteMessage.data["body"].toString()
                // An empty title or body suppresses both the notification and the broadcast.
                if (title.isNotEmpty() && body.isNotEmpty()) {
                    when {
                        // In the background, the notification opens DashboardActivity in a fresh
                        // task carrying the title and body. In the foreground, a broadcast with
                        // the action string below is sent first, and that same action intent is
                        // then wrapped as the notification's activity intent.
                        !isAppInForeground() -> {
                            val intent = Intent(this, DashboardActivity::class.java).apply {
                                putExtra("title", title)
                                putExtra("body", body)
                                flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                            showNotification(intent, title, body)
                        }
                        else -> {
                            val intent = Intent("SHOW_NOTIFIX")
                            intent.putExtra("title", title)
                            intent.putExtra("body", body)
                            this.sendBroadcast(intent)
                            showNotification(intent, title, body)
                        }
                    }
                }
            }
        }
    }

    fun showNotification(intent: Intent, title: String, body: String) {
        // nextInt(8999) yields 0..8998, so the id falls in 1000..9998. It serves as both the
        // notification id and the PendingIntent request code, so separate messages usually keep
        // their own notification and intent.
        val notificationId = Random().nextInt(8999) + 1000
        val pIntent: PendingIntent?
        pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT
            )
        }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The body is parsed as legacy HTML for the ticker, the content text and the expanded
        // text, while the title is shown as given.
        val builder = NotificationCompat.Builder(this, "SECURE DNS SERVICE")
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setTicker(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setContentText(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
            )
            .setContentTitle(title)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setContentIntent(pIntent)

        // From API 26 a notification needs its channel to exist before notify, so the channel is
        // created on every call; creating one that already exists is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setTimeoutAfter(60000)
            val notificationChannel = NotificationChannel(
                "SECURE DNS SERVICE",
                "RenriTix Service notifications channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "RenriTix Service channel"
            notificationChannel.enableVibration(true)
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
        } else {
            // Below API 26 there is no setTimeoutAfter, so a task on the main looper cancels the
            // notification by its id after 60,000 ms.
            try {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
                }, 60000L)
            } catch (e: Exception) {
                loge("Exception close =", e)
            }
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }
}
