package com.mivibex.tvlock

import android.content.Context
import java.util.Calendar

/**
 * القفل المجدول: نوافذ القفل تقفل وتفتح في وقتها، وينتهي الفتح المؤقّت عند موعده،
 * ويُؤجَّل القفل بعد فتح يدوي داخل نافذة حتى نهايتها (scheduleSnooze).
 */
object LockWindows {

    /** الجدولة مفعّلة والوقت الآن داخل إحدى نوافذ القفل. */
    fun dueNow(prefs: Prefs): Boolean =
        prefs.lockScheduleEnabled && Schedule.matchesAny(prefs.lockWindows, Calendar.getInstance())

    /**
     * فتح بأي طريق (شاشة القفل، الهاتف، البث): لم يعد القفل قفل النافذة فلا تفتحه نهايتها،
     * وداخل نافذة قفل تُؤجَّل النافذة حتى نهايتها كي لا تقفل فورًا.
     */
    fun released(prefs: Prefs) {
        prefs.lockedBySchedule = false
        if (dueNow(prefs)) Schedule.currentWindowEnd(prefs.lockWindows, Calendar.getInstance())?.let { prefs.scheduleSnooze = it }
    }

    fun tick(ctx: Context) {
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        // انتهى الفتح المؤقّت: يعود القفل.
        if (!prefs.locked && prefs.unlockUntil in 1..now) lock(ctx, prefs)
        if (dueNow(prefs)) {
            if (!prefs.locked && now >= prefs.scheduleSnooze) {
                prefs.lockedBySchedule = true
                lock(ctx, prefs)
            }
        } else if (prefs.lockedBySchedule) {
            // انتهت النافذة والقفل قفلها: يُفتح.
            prefs.lockedBySchedule = false
            if (prefs.locked) unlock(ctx, prefs)
        }
    }

    private fun lock(ctx: Context, prefs: Prefs) {
        prefs.locked = true
        prefs.unlockUntil = 0L
        LockService.start(ctx)
        LockActivity.launch(ctx)
    }

    private fun unlock(ctx: Context, prefs: Prefs) {
        val act = LockActivity.current
        if (act != null) act.releaseFromRemote(0L)
        else {
            prefs.locked = false
            LockService.stop(ctx)
        }
    }
}
