/*
 * A foreground service whose only job is to keep an ongoing, low-importance notification up while
 * it runs. start goes through ContextCompat.startForegroundService, onStartCommand builds the
 * notification and promotes the service to foreground on every start command, and stop plus
 * onDestroy take it down again. The service does not support binding.
 */
package com.belnera.browser

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 消息保活前台服务：常驻通知让进程在后台也能继续收消息。
 * Dart 经 MainActivity 的 keep_alive channel 调 [start] / [stop]。
 */
class MessageKeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "message_keep_alive"
        /**
         * One fixed id, so repeated start commands replace the same notification instead of adding
         * more.
         */
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            // API 26+ 后台启动须走 startForegroundService，服务随后必须调 startForeground。
            ContextCompat.startForegroundService(
                context,
                Intent(context, MessageKeepAliveService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MessageKeepAliveService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not fail, so this can run on every
            // start command.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "消息接收", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在接收新消息")
            .setOngoing(true)
            .build()
        // The manifest declares foregroundServiceType dataSync; API 29+ takes the type here too.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // intent may then be null, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        @Suppress("DEPRECATION")
        stopForeground(true)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
