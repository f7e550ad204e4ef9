/*
 * Foreground service that runs the VPN owned by the application object, which it casts to
 * SmokeScreen. onCreate posts an ongoing, silent notification with a dashboard content intent and
 * a stop action. onStartCommand then calls startVpn or stopVpn according to the ServiceAction name
 * in the intent. Both paths keep the node-started flag in AppPreferences in step, and the
 * receivers and messaging service read that flag before sending START.
 */
package com.renritix.sdns.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.renritix.R
import com.renritix.SmokeScreen
import com.renritix.sdns.ui.screen.account.SplashActivity
import com.renritix.sdns.ui.screen.dashboard.DashboardActivity
import model.ServiceAction
import app.prefs2.AppPreferences
import kotlin.random.Random

class NodeService : Service() {
    /**
     * A fixed id shared by startForeground and notify, so both calls refer to one notification.
     */
    private val notificationId = 1
    private var wakeLock: PowerManager.WakeLock? = null
    private var action: String? = null
    /**
     * Android expects startForeground soon after startForegroundService, which is why onCreate
     * calls this before any command is handled. The channel is created with sound and vibration
     * off to match the silent, ongoing notification.
     */
    fun showForegroundNotification() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "SECURE DNS SERVICE", "RenriTix Service notifications channel",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = "StarVpn Service channel"
            notificationChannel.setSound(null, null)
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val pDashboardActivity: PendingIntent = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, DashboardActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            else -> PendingIntent.getActivity(
                this,
                0,
                Intent(this, DashboardActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // The stop action opens SplashActivity with a marker extra. Its random request code in
        // 1000..9998 keeps it a separate PendingIntent from the dashboard one, which uses code 0.
        val stopRequestCode = Random.nextInt(8999) + 1000
        val stopIntent = Intent(this, SplashActivity::class.java)
        stopIntent.putExtra("stopIntent", "SERVICE STOP INTENT")
        val pStopIntent: PendingIntent?
        pStopIntent = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.getActivity(
                    this, stopRequestCode, stopIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            else -> PendingIntent.getActivity(
                this, stopRequestCode, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val stopAction = NotificationCompat.Action(
            R.drawable.ic_stop, this.getString(R.string.all_stop), pStopIntent
        )
        val builder = NotificationCompat.Builder(this, "SECURE DNS SERVICE")
        builder.setContentTitle("Secure DNS")
        builder.setContentText("Tap to connect")
        builder.setContentIntent(pDashboardActivity)
        builder.setTicker("Tap to connect")
        builder.setVibrate(LongArray(1) { 0L })
            .addAction(stopAction)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setAutoCancel(false)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setDefaults(Notification.DEFAULT_ALL)
        builder.setChannelId("SECURE DNS SERVICE")
        val notification = builder.build()
        // startForeground promotes the service and shows the notification; notify with the same id
        // then posts that same notification again.
        startForeground(notificationId, notification)
        notificationManager.notify(notificationId, notification)
    }

    fun startVpn() {
        // The running flag is set before the start attempt and cleared again if startVpn throws.
        AppPreferences(applicationContext).setNodeStarted(true)
        // The application object must be a SmokeScreen; a failed cast throws ClassCastException,
        // which the catch handles like any other failure.
        try {
            (applicationContext as SmokeScreen).startVpn()
        } catch (e: Exception) {
            AppPreferences(applicationContext).setNodeStarted(false)
            loge("NodeService onStartCommand: ", e.localizedMessage)
            loge("NodeService onStartCommand: ", e.message)
        }
    }

    fun stopVpn() {
        // The flag is cleared first, so preferences report the node as stopped even if stopping
        // fails.
        AppPreferences(applicationContext).setNodeStarted(false)
        try {
            (applicationContext as SmokeScreen).stopVpn()
        } catch (e: Exception) {
            loge("NodeService stopService: ", e.localizedMessage)
            loge("NodeService stopService: ", e.message)
        }
        // Teardown sits in its own try, so a failure in stopVpn above still lets the service
        // release any held wake lock and stop itself.
        try {
            if (wakeLock != null) if (wakeLock!!.isHeld) wakeLock!!.release()
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            loge("NodeService Service stopped without being started: ", e.message)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported: the intent is logged as JSON and null is returned.
        loge("NodeService onBind: intent=", Gson().toJson(intent))
        return null
    }

    override fun onCreate() {
        super.onCreate()
        showForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Handles the [ServiceAction] carried by the intent; a null intent starts the vpn.
     * @return [START_STICKY]
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        loge("NodeService onStartCommand : onStartCommand executed with startId: ", startId)
        loge("NodeService onStartCommand : Intent=", intent)
        if (intent != null) {
            action = intent.action
            loge("NodeService  onStartCommand :using an intent with action ", action)
            // Any action other than START or STOP is stored but triggers nothing.
            when (action) {
                ServiceAction.START.name -> startVpn()
                ServiceAction.STOP.name -> stopVpn()
            }
        } else {
            // A null intent is what the system passes when it restarts a START_STICKY service
            // after its process was killed, so the vpn is brought back up in that case.
            startVpn()
        }
        return START_STICKY
    }

    companion object
}
