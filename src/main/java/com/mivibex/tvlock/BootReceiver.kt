/*
 * Handles boot and package-replaced events, screen-on and user-present events, and a set of owner
 * commands. The owner commands change lock state, schedules, icons and YouTube settings. Each
 * command branch calls authorized() before touching anything, so a wrong or missing "code" extra
 * ends the broadcast with no state change. State is read and written through a Prefs object built
 * per broadcast, and the receiver then starts or stops LockService and launches or releases
 * LockActivity to match. The two probe commands only read state: they build a text report, write
 * it to a file in external storage and print it to logcat.
 */
package com.mivibex.tvlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * إعادة القفل بعد الإقلاع/التحديث + أوامر البث.
 *
 * أوامر البث مُقفلة بـ masterCode: يتحقق الاستقبال من رمز المالك قبل أي أثر.
 * الأوامر: LOCK_NOW / ALWAYS_OPEN / UNLOCK_FOR (+minutes) / SET_ICONS (main/now) /
 * SCHED_SET / SCHED_PROBE / YT_SET (+src) / YT_PROBE / YT_SOLO.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * The branch is chosen by the action string. An intent without an action returns at once, and
     * an unknown action falls through the when and does nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val prefs = Prefs(context)

        when (action) {
            ACTION_LOCK_NOW -> {
                if (!authorized(intent, prefs)) return
                prefs.locked = true
                // Zeroing unlockUntil discards any timed-unlock deadline left by an earlier
                // UNLOCK_FOR before the service starts and the lock screen is shown.
                prefs.unlockUntil = 0L
                LockService.start(context)
                LockActivity.launch(context)
            }
            ACTION_ALWAYS_OPEN -> {
                if (!authorized(intent, prefs)) return
                // openForever يفتح ويُطفئ الجدولة معاً.
                prefs.openForever()
                LockService.stop(context)
                android.util.Log.i("TvLockBoot", "فتح دائم: locked=false · unlockMinutes=0 · الجدولة مغلقة")
                android.util.Log.i("TvLockBoot", "تحقّق: locked=${prefs.locked} · unlockUntil=${prefs.unlockUntil} · " +
                    "unlockMinutes=${prefs.unlockMinutes} · sched=${prefs.lockScheduleEnabled}")

                // If a lock screen instance exists, it is released with 0 minutes on its UI
                // thread. runCatching swallows any exception there, so the broadcast still
                // finishes after prefs and the service are already updated.
                LockActivity.current?.let { act -> act.runOnUiThread { runCatching { act.releaseFromRemote(0) } } }
            }
            ACTION_SCHED_SET -> {
                // ضبط الجدولة عن بُعد (مصادقة + تسجيل عدد ما طُبّق). أي حقل غائب = يُبقى على حاله.
                if (!authorized(intent, prefs)) return
                // Clips and windows are replaced only when their extras are non-null, so a command
                // can update one list and keep the other.
                intent.getStringExtra(EXTRA_CLIPS)?.let { prefs.scheduledClips = it }
                intent.getStringExtra(EXTRA_WINDOWS)?.let { prefs.lockWindows = it }
                // hasExtra separates an absent "on" from false. Only when it is present is the
                // enabled flag written and scheduleSnooze reset to 0.
                if (intent.hasExtra(EXTRA_ON)) {
                    prefs.lockScheduleEnabled = intent.getBooleanExtra(EXTRA_ON, false)
                    prefs.scheduleSnooze = 0L
                }
                // Counts non-blank lines of the stored values after the update, for the log only.
                // For example, "a\n\nb" counts as 2.
                val clips = prefs.scheduledClips.lineSequence().count { it.isNotBlank() }
                val wins = prefs.lockWindows.lineSequence().count { it.isNotBlank() }
                android.util.Log.i("TvLockBoot", "ضُبطت الجدولة: $clips سطر مقطع · $wins نافذة · مفعّلة=${prefs.lockScheduleEnabled}")
                // Runs after all prefs writes, so the tick sees the new clips, windows and enabled
                // flag.
                LockWindows.tick(context)
            }
            ACTION_YT_SOLO -> {
                // وضع يوتيوب فقط (مصادق).
                if (!authorized(intent, prefs)) return
                // A missing "on" extra defaults to true, so a bare YT_SOLO turns the mode on.
                val on = intent.getBooleanExtra(EXTRA_ON, true)
                prefs.ytSolo = on
                android.util.Log.i("TvLockBoot", "وضع يوتيوب فقط: $on")
            }
            ACTION_SCHED_PROBE -> {
                // تشخيص الجدولة بحسّ الساعة المحلية (مثل YT_PROBE): يكتب النتيجة لملف
                // ويطبعها لـ logcat. لا يُغيّر الحالة شيئاً.
                if (!authorized(intent, prefs)) return
                // Runs synchronously on the receiver's thread. A failed directory or file write is
                // swallowed by runCatching, and the report is still logged.
                val report = schedProbe(prefs)
                runCatching {
                    val dir = java.io.File(android.os.Environment.getExternalStorageDirectory(), "my_example")
                    if (!dir.exists()) dir.mkdirs()
                    java.io.File(dir, "sched_probe.txt").writeText(report)
                }
                android.util.Log.i("TvLockBoot", "مسبار الجدولة:\n$report")
            }
            ACTION_YT_PROBE -> {
                // تشخيص يوتيوب في خيط منفصل: يكتب النتيجة لملف ويطبعها لـ logcat أيضاً.
                if (!authorized(intent, prefs)) return
                // A missing src extra becomes the empty string, which is still probed.
                val src = intent.getStringExtra(EXTRA_SRC) ?: ""
                // The work runs on a separate thread, so onReceive returns while the probe
                // continues in the background.
                Thread {
                    val sb = StringBuilder("probe: $src\n")
                    runCatching {
                        // The list is fetched before the diagnose text is appended, but it is
                        // printed after that text. Only the first video is resolved further.
                        val vids = YouTubeLocal.videosOf(src, 10)
                        sb.append("--- تشخيص مرحلي ---\n")
                        sb.append(YouTubeLocal.diagnose(src))
                        sb.append("count: ").append(vids.size).append('\n')
                        vids.forEach { sb.append("  ").append(it).append('\n') }
                        if (vids.isNotEmpty()) {
                            // A playableFor failure is caught on its own, so pl is null and the
                            // lines print 0, "-", false and an empty label instead of aborting the
                            // report.
                            val pl = runCatching { YouTubeLocal.playableFor(vids[0]) }.getOrNull()
                            sb.append("play_url_len: ").append(pl?.url?.length ?: 0).append('\n')
                            sb.append("play_host: ").append(
                                pl?.url?.substringAfter("://")?.substringBefore('/') ?: "-").append('\n')
                            sb.append("live: ").append(pl?.live ?: false)
                                .append(" · ").append(pl?.label ?: "").append('\n')
                        }
                    }.onFailure { sb.append("error: ").append(it.javaClass.simpleName)
                        .append(": ").append(it.message).append('\n') }
                    runCatching {
                        val dir = java.io.File(android.os.Environment.getExternalStorageDirectory(), "my_example")
                        if (!dir.exists()) dir.mkdirs()
                        java.io.File(dir, "yt_probe.txt").writeText(sb.toString())
                    }
                    android.util.Log.i("TvLockBoot", "نتيجة اختبار يوتيوب:\n$sb")
                }.start()
            }
            ACTION_YT_SET -> {
                // ضبط مصدر يوتيوب عن بُعد — مصادق برمز المالك.
                if (!authorized(intent, prefs)) return
                // A missing src stores the empty string, replacing the previous source. The logged
                // count comes from prefs.ytUrlList() after the write.
                val src = intent.getStringExtra(EXTRA_SRC) ?: ""
                prefs.ytUrls = src
                android.util.Log.i("TvLockBoot", "ضُبط مصدر يوتيوب: '$src' (${prefs.ytUrlList().size} سطرًا)")
            }
            ACTION_SET_ICONS -> {
                if (!authorized(intent, prefs)) return
                // An absent extra keeps the current value from IconSwitcher, so one icon can
                // change alone. The defaults 0 and -1 apply only when the extra exists but is not
                // an int.
                val main = if (intent.hasExtra(EXTRA_MAIN)) intent.getIntExtra(EXTRA_MAIN, 0)
                           else IconSwitcher.currentMainSafe(context)
                val now = if (intent.hasExtra(EXTRA_NOW)) intent.getIntExtra(EXTRA_NOW, -1)
                          else IconSwitcher.currentNowSafe(context)
                IconSwitcher.apply(context, main, now)
                android.util.Log.i("TvLockBoot", "الأيقونات: main=$main · now=$now")
                android.util.Log.i("TvLockBoot", "القفل الفوري مُطفأ؟ ${IconSwitcher.noInstantLock(context)}")
            }
            ACTION_UNLOCK_FOR -> {
                if (!authorized(intent, prefs)) return
                // A missing minutes extra gives 0. When a lock screen is showing, prefs are not
                // written here; the release goes through releaseFromRemote instead.
                val minutes = intent.getIntExtra(EXTRA_MINUTES, 0)
                // إن كانت الشاشة مقفلة الآن يُحلّ القفل من داخلها.
                LockActivity.current?.also { act ->
                    act.runOnUiThread { act.releaseFromRemote(minutes.toLong()) }
                } ?: run {
                    // Used only when no lock screen instance exists. With minutes = 30 at time T,
                    // unlockUntil becomes T + 1,800,000 ms; with 0 or a negative value it stays 0.
                    prefs.locked = false
                    prefs.unlockUntil = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
                    LockWindows.released(prefs)
                    LockService.stop(context)
                }
            }
            // All four start-up actions share one path. The relay service and the schedule tick
            // always run, and the lock is restored only if prefs.locked is still true.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED -> {
                RelayService.start(context)
                LockWindows.tick(context)
                if (prefs.locked) {
                    LockService.start(context)
                    LockActivity.launch(context)
                }
            }
            // These events only bring the lock back when locked is set; they do not run a schedule
            // tick.
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                if (prefs.locked) {
                    LockService.start(context)
                    LockActivity.launch(context)
                }
            }
        }
    }

    /**
     * A missing code is rejected. Otherwise the extra must equal prefs.masterCode exactly, and
     * every rejection logs a warning.
     */
    private fun authorized(intent: Intent, prefs: Prefs): Boolean {
        val code = intent.getStringExtra(EXTRA_CODE)
        val ok = code != null && code == prefs.masterCode
        if (!ok) android.util.Log.w("TvLockBoot", "أمر مرفوض: رمز المالك غير صحيح")
        return ok
    }

    /** تقرير تشخيص الجدولة (بحسّ الساعة المحلية). */
    private fun schedProbe(prefs: Prefs): String {
        // One Calendar snapshot drives every check, so clip and window results refer to the same
        // instant. Locale.US keeps the weekday names in English.
        val now = java.util.Calendar.getInstance()
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEE", java.util.Locale.US)
        val sb = StringBuilder("الوقت: ${fmt.format(now.time)}\n")
        // 1) جدولة المقاطع
        val active = Schedule.activeUrls(prefs.scheduledClips, now)
        // Re-parses clip lines separately from Schedule. It keeps trimmed lines containing "|",
        // drops the first two fields and rejoins the rest. For example, "a|b|clipA|x" gives
        // "clipA|x".
        val all = prefs.scheduledClips.lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && it.contains("|") }
            .map { it.split("|").drop(2).joinToString("|").trim() }
            .filter { it.isNotEmpty() }.toList()
        sb.append("=== جدولة المقاطع ===\n")
        sb.append("السجلّ:\n").append(prefs.scheduledClips.trim().ifBlank { "(فارغ)" }).append('\n')
        sb.append("نشط الآن: ").append(active.size).append('\n')
        active.forEach { sb.append("  + ").append(it).append('\n') }
        // Entries not returned by activeUrls are listed with a minus sign as outside their window.
        all.filter { it !in active }.forEach { sb.append("  - ").append(it).append("  (خارج نافذته)\n") }
        // 2) جدولة القفل
        val end = Schedule.currentWindowEnd(prefs.lockWindows, now)
        sb.append("=== جدولة القفل ===\n")
        sb.append("مفعّلة: ").append(prefs.lockScheduleEnabled).append('\n')
        sb.append("النوافذ:\n").append(prefs.lockWindows.trim().ifBlank { "(فارغ)" }).append('\n')
        sb.append("داخل نافذة الآن: ").append(Schedule.matchesAny(prefs.lockWindows, now)).append('\n')
        sb.append("نهاية النافذة الحالية: ")
            .append(if (end == null) "(لا نافذة)" else fmt.format(java.util.Date(end))).append('\n')
        // 3) الحالة
        sb.append("=== الحالة ===\n")
        sb.append("locked: ").append(prefs.locked).append('\n')
            .append("lockedBySchedule: ").append(prefs.lockedBySchedule).append('\n')
            .append("unlockUntil: ").append(prefs.unlockUntil).append('\n')
            .append("unlockMinutes: ").append(prefs.unlockMinutes).append('\n')
            .append("scheduleSnooze: ").append(prefs.scheduleSnooze).append('\n')
        return sb.toString()
    }

    /**
     * The action strings and extra keys are the contract with broadcast senders, so changing a
     * value stops existing senders from matching.
     */
    companion object {
        private const val TAG = "TvLockBoot"

        // أوامر البث ومفاتيحها
        const val ACTION_LOCK_NOW       = "com.example.tvlock.LOCK_NOW"
        const val ACTION_ALWAYS_OPEN    = "com.example.tvlock.ALWAYS_OPEN"
        const val ACTION_UNLOCK_FOR     = "com.example.tvlock.UNLOCK_FOR"
        const val ACTION_SET_ICONS      = "com.example.tvlock.SET_ICONS"
        const val ACTION_SCHED_SET      = "com.example.tvlock.SCHED_SET"    // ضبط الجدولة عن بُعد
        const val ACTION_SCHED_PROBE    = "com.example.tvlock.SCHED_PROBE"  // تشخيص الجدولة
        const val ACTION_YT_PROBE       = "com.example.tvlock.YT_PROBE"
        const val ACTION_YT_SET         = "com.example.tvlock.YT_SET"
        const val ACTION_YT_SOLO        = "com.example.tvlock.YT_SOLO"
        const val EXTRA_ON = "on"
        const val EXTRA_SRC     = "src"
        const val EXTRA_CLIPS   = "clips"
        const val EXTRA_WINDOWS = "windows"
        const val EXTRA_CODE    = "code"
        const val EXTRA_MAIN    = "main"
        const val EXTRA_NOW     = "now"
        const val EXTRA_MINUTES = "minutes"
    }
}
