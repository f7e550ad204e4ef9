/*
 * Keeps the node service running with a self-rescheduling alarm. Each time the alarm broadcast
 * arrives, onReceive starts NodeService with the START action unless preferences already mark the
 * node as started, and then schedules the next alarm. From API 26 the service is started as a
 * foreground service, and as a plain service below that.
 */
package com.renritix.sdns.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import model.ServiceAction
import app.prefs2.AppPreferences

class AlertReceiver : BroadcastReceiver() {
    val tag = "AlertReceiver"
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

    fun scheduleAlarm(context: Context) {
        AppPreferences(context).setAlaramSet(true)
        // 1000 * 60 * 60 * 30 / 10 evaluates to 10,800,000 ms, which is three hours; the
        // intermediate product of 108,000,000 fits in Int before it widens to Long.
        val intervalMillis: Long = 1000 * 60 * 60 * 30 / 10 // 3 hours
        val nextAlarmTime = System.currentTimeMillis() + intervalMillis
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 1 with the same explicit intent makes every call refer to the same
        // PendingIntent, so each setExact replaces the pending alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            1,
            Intent(context, AlertReceiver::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            nextAlarmTime,
            pendingIntent
        )
        else alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!AppPreferences(context).isNodeStarted()) {
            actionOnService(context, ServiceAction.START)
        }
        scheduleAlarm(context)
    }
}
