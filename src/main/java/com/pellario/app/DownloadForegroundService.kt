package com.pellario.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import java.util.concurrent.atomic.AtomicInteger

/** Keeps the process in the foreground, with an ongoing notification, while downloads are active. */
class DownloadForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra shows as 0.
        val count = intent?.getIntExtra(EXTRA_ACTIVE_COUNT, 0) ?: 0
        // Repeating this on every start changes nothing once the channel exists.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "下载任务", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载")
            .setContentText("$count 个任务进行中")
            .setOngoing(true)
            .build()
        // After startForegroundService the service must call startForeground promptly. Using the
        // same ID each time replaces the notification, which refreshes the count.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "uplayer_downloads"
        private const val NOTIFICATION_ID = 1001
        const val EXTRA_ACTIVE_COUNT = "activeCount"
        /**
         * -1 matches no count, so the first call acts even when the count is 0.
         */
        private val lastCount = AtomicInteger(-1)

        /**
         * Called on every dispatch tick and change, so it acts only when the count changes. It must not
         * throw: an exception would end the plug-in's dispatch schedule.
         */
        fun update(context: Context, activeCount: Int) {
            // getAndSet makes the check and the record one step, so two threads passing the same
            // count start or stop the service once.
            if (lastCount.getAndSet(activeCount) == activeCount) return
            val intent = Intent(context, DownloadForegroundService::class.java)
            // Starting can throw, for example when the app may not start a foreground service from
            // the background. The count is already recorded, so another try waits for the count to
            // change.
            runCatching {
                if (activeCount > 0) {
                    context.startForegroundService(intent.putExtra(EXTRA_ACTIVE_COUNT, activeCount))
                } else {
                    context.stopService(intent)
                }
            }
        }
    }
}
