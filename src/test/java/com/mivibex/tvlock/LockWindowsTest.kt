package com.mivibex.tvlock

import android.app.Application
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** القفل المجدول عبر حلقة RelayService وأوامر البث، وإعادة القفل عند تشغيل الشاشة. */
@RunWith(RobolectricTestRunner::class)
class LockWindowsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    // نافذتان تغطّيان اليوم كله، ونافذة تبدأ بعد ساعة.
    private val allDay = "00:00-23:59\n23:59-00:00"
    private val later = Calendar.getInstance().let { c ->
        val m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        "%02d:%02d-%02d:%02d".format((m + 60) % 1440 / 60, (m + 60) % 60, (m + 120) % 1440 / 60, (m + 120) % 60)
    }

    @After fun stopServer() = PairServer.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun lockLaunched() = shadowOf(app).nextStartedActivity?.component?.className == LockActivity::class.java.name

    private fun schedSet(code: String) = app.sendBroadcast(Intent(BootReceiver.ACTION_SCHED_SET)
        .putExtra(BootReceiver.EXTRA_CODE, code).putExtra(BootReceiver.EXTRA_WINDOWS, allDay)
        .putExtra(BootReceiver.EXTRA_ON, true))

    @Test fun schedSetWithCodeAppliesWindowsAndWrongCodeChangesNothing() {
        schedSet("9999"); idle()
        assertEquals("", prefs.lockWindows)
        assertFalse(prefs.lockScheduleEnabled || prefs.locked)

        schedSet(prefs.masterCode); idle()
        assertEquals(allDay, prefs.lockWindows)
        assertTrue(prefs.lockScheduleEnabled && prefs.locked && prefs.lockedBySchedule)
        assertTrue(lockLaunched())
    }

    @Test fun dueWindowLocksOnServiceTickAndUnlocksWhenOver() {
        prefs.lockScheduleEnabled = true
        prefs.lockWindows = allDay
        val relay = Robolectric.buildService(RelayService::class.java).create()
        val loop = shadowOf(Looper.getMainLooper())
        loop.idleFor(Duration.ofSeconds(31))
        assertTrue(prefs.locked && prefs.lockedBySchedule)
        assertTrue(lockLaunched())

        prefs.lockWindows = later
        loop.idleFor(Duration.ofSeconds(31))
        assertFalse(prefs.locked || prefs.lockedBySchedule)
        relay.destroy()
    }

    @Test fun timedUnlockEndsOnTick() {
        prefs.unlockUntil = System.currentTimeMillis() + 60_000
        LockWindows.tick(app)
        assertFalse(prefs.locked)

        prefs.unlockUntil = System.currentTimeMillis() - 1
        LockWindows.tick(app)
        assertTrue(prefs.locked)
        assertEquals(0L, prefs.unlockUntil)
        assertTrue(lockLaunched())
    }

    @Test fun manualUnlockInsideWindowSnoozesIt() {
        prefs.lockScheduleEnabled = true
        prefs.lockWindows = allDay
        LockWindows.tick(app)
        assertTrue(prefs.locked)
        // فتح يدوي داخل النافذة: يُؤجَّل القفل حتى نهايتها.
        prefs.locked = false
        prefs.scheduleSnooze = Schedule.currentWindowEnd(prefs.lockWindows, Calendar.getInstance())!!
        LockWindows.tick(app)
        assertFalse(prefs.locked)

        prefs.scheduleSnooze = System.currentTimeMillis() - 1
        LockWindows.tick(app)
        assertTrue(prefs.locked)
    }

    @Test fun phoneUnlockInsideWindowHoldsAndTimedUnlockEndingAfterItRelocks() {
        prefs.lockScheduleEnabled = true
        prefs.lockWindows = allDay
        LockWindows.tick(app)
        // لا شاشة قفل في المقدّمة (اللوحة مفتوحة): الهاتف يفتح دقيقة، ويبقى الفتح بعد الدورة التالية.
        RemoteControl.apply(app, "unlockfor", JSONObject().put("minutes", 1)); idle()
        LockWindows.tick(app)
        assertFalse(prefs.locked)
        // انتهت النافذة ثم الدقيقة: يعود القفل ولا تفتحه نهاية النافذة.
        prefs.lockWindows = later
        prefs.unlockUntil = System.currentTimeMillis() - 1
        LockWindows.tick(app)
        assertTrue(prefs.locked)
    }

    @Test fun screenOnRelaunchesLockOnlyWhileLockedAndRegistered() {
        val relay = Robolectric.buildService(RelayService::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(prefs.locked)

        prefs.locked = true
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        assertTrue(lockLaunched())

        relay.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
