/*
 * Records the outcome of a PackageInstaller session broadcast in Prefs.lastUpdate and logs it;
 * when the installer asks for user confirmation, it launches the confirmation activity carried in
 * the intent.
 */
package com.mivibex.tvlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * يستقبل نتيجة التثبيت (PackageInstaller callback) ويخزّنها في الإعدادات
 * لنعرضها في لوحة الإدارة. عند الحاجة لإجراء المستخدم يفتح نافذة التأكيد.
 */
class UpdateReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "TvLockUpdate"
        private const val UNKNOWN = -999
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = Prefs(ctx)
        // The UNKNOWN default marks a broadcast without a status extra, which gets its own branch
        // below.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, UNKNOWN)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                prefs.lastUpdate = "ok ${stamp()}"
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A failed launch is swallowed so the pending status is still recorded.
                    runCatching { ctx.startActivity(confirm) }
                }
                prefs.lastUpdate = "pending-user-action ${stamp()}"
            }
            UNKNOWN ->
                prefs.lastUpdate = "no-status ${message.take(120)}"
            else ->
                prefs.lastUpdate = "fail($status) ${message.take(140)} ${stamp()}"
        }
        Log.i(TAG, "self-update -> ${prefs.lastUpdate}")
    }

    /**
     * The fixed Locale.US keeps the stamp format independent of the device locale.
     */
    private fun stamp(): String =
        SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date())
}
