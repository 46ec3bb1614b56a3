/*
 * Runs as a foreground service that starts PairServer, listens for screen-on and user-present
 * broadcasts, and calls LockWindows.tick on the main thread every TICK_MS. onCreate posts the
 * notification and starts the server, the receiver and the first tick. onDestroy removes the
 * pending tick before unregistering the receiver, so both stay active only while the service
 * exists.
 */
package com.mivibex.tvlock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * الخدمة الدائمة: تشغّل خادم الربط، وتستقبل تشغيل الشاشة وفتحها (لا يوصلهما البيان)،
 * وتدير القفل المجدول كل 30 ثانية تقريباً.
 */
class RelayService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val screen = BootReceiver()
    /**
     * Each tick runs inside runCatching, so an exception cannot stop the loop, and the loop then
     * reposts itself. The period is therefore 30 s plus the time the tick itself takes.
     */
    private val loop = object : Runnable {
        override fun run() {
            runCatching { LockWindows.tick(this@RelayService) }
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val b = if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.channel_relay), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = getString(R.string.channel_relay_desc) })
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        // A service started with startForegroundService must call startForeground promptly, so
        // this call comes first in onCreate. The text shows the pairing address and port.
        startForeground(NOTE_ID, b.setSmallIcon(R.drawable.ic_shape_ring).setOngoing(true)
            .setContentTitle(getString(R.string.channel_relay))
            .setContentText(getString(R.string.channel_relay_text, PairServer.localAddress(), PairServer.PORT)).build())
        PairServer.start(this)
        // The same BootReceiver instance is kept in a field so onDestroy can unregister exactly
        // what was registered here.
        registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_USER_PRESENT) })
        handler.postDelayed(loop, TICK_MS)
    }

    /**
     * START_STICKY asks the system to recreate the service after it has been killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        unregisterReceiver(screen)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "relay"
        private const val NOTE_ID = 8765
        private const val TICK_MS = 30_000L

        /**
         * On API 26 and above the service is started as a foreground service, which obliges
         * onCreate to call startForeground.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, RelayService::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
    }
}
