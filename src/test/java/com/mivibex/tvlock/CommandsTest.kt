package com.mivibex.tvlock

import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** أوامر البث عبر البيان، وأوامر الهاتف التي لا يغطيها اختبار الخادم. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun send(action: String, code: String?, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply {
            if (code != null) putExtra(BootReceiver.EXTRA_CODE, code)
            extras()
        })
        idle()
    }

    private fun started(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .map { it.component!!.className }.toList()

    @Test fun broadcastCommandsActOnlyWithTheOwnerCode() {
        val all = listOf(BootReceiver.ACTION_LOCK_NOW, BootReceiver.ACTION_YT_SET, BootReceiver.ACTION_YT_SOLO,
            BootReceiver.ACTION_SET_ICONS, BootReceiver.ACTION_SCHED_PROBE)
        for (a in all) for (code in listOf(null, "0000")) send(a, code) {
            putExtra(BootReceiver.EXTRA_SRC, "x"); putExtra(BootReceiver.EXTRA_MAIN, 2); putExtra(BootReceiver.EXTRA_NOW, 1)
        }
        assertFalse(prefs.locked)
        assertEquals("", prefs.ytUrls)
        assertFalse(prefs.ytSolo)
        assertEquals(0, IconSwitcher.currentMain(app))
        assertEquals(emptyList<String>(), started())

        send(BootReceiver.ACTION_LOCK_NOW, "1234")
        assertTrue(prefs.locked)
        assertEquals(listOf(LockActivity::class.java.name), started())

        send(BootReceiver.ACTION_ALWAYS_OPEN, "1234")
        assertFalse(prefs.locked)
        assertFalse(prefs.lockScheduleEnabled)

        send(BootReceiver.ACTION_YT_SET, "1234") { putExtra(BootReceiver.EXTRA_SRC, "https://youtu.be/aaaaaaaaaaa\nhttps://youtu.be/bbbbbbbbbbb") }
        assertEquals(2, prefs.ytUrlList().size)
        send(BootReceiver.ACTION_YT_SOLO, "1234")
        assertTrue(prefs.ytSolo)

        send(BootReceiver.ACTION_SET_ICONS, "1234") { putExtra(BootReceiver.EXTRA_MAIN, 2); putExtra(BootReceiver.EXTRA_NOW, -1) }
        assertEquals(2, IconSwitcher.currentMain(app))
        assertTrue(IconSwitcher.noInstantLock(app))

        prefs.lockWindows = "00:00-23:59|1234567"
        send(BootReceiver.ACTION_SCHED_PROBE, "1234")
        val report = File(Environment.getExternalStorageDirectory(), "my_example/sched_probe.txt").readText()
        assertTrue(report, report.contains("00:00-23:59|1234567"))
    }

    @Test fun bootRelocksOnlyWhenLocked() {
        send(Intent.ACTION_BOOT_COMPLETED, null)
        assertEquals(emptyList<String>(), started())
        prefs.locked = true
        send(Intent.ACTION_MY_PACKAGE_REPLACED, null)
        assertEquals(listOf(LockActivity::class.java.name), started())
    }

    @Test fun remoteCommandsReportAndAct() {
        fun cmd(c: String, o: JSONObject = JSONObject()) = RemoteControl.apply(app, c, o)
        assertEquals(4, cmd("starcount").getInt("value"))
        assertEquals(true, cmd("ytadd", JSONObject().put("value", "https://youtu.be/aaaaaaaaaaa")).getBoolean("added"))
        assertEquals("ytadd-exists", cmd("ytadd", JSONObject().put("value", "https://youtu.be/aaaaaaaaaaa")).getString("done"))
        val sched = JSONObject().put("windows", "00:00-23:59").put("lockEnabled", true)
        assertEquals(1, cmd("setsched", JSONObject().put("value", sched.toString())).getInt("windows"))
        assertTrue(cmd("sched").getBoolean("inside"))
        assertEquals("bad-schedule", cmd("setsched", JSONObject().put("value", "[")).getString("error"))
        idle()
        assertTrue(prefs.locked && prefs.lockedBySchedule)
        assertTrue(cmd("state").getBoolean("locked"))

        cmd("unlockfor", JSONObject().put("minutes", 5)); idle()
        assertFalse(prefs.locked)
        assertTrue(prefs.unlockUntil > System.currentTimeMillis() + 4 * 60_000L)
        cmd("lock"); idle()
        assertTrue(prefs.locked)

        started()
        // الرقم العربي يُقرأ لاتينياً؛ الخطأ يُعدّ، ورمز المالك المختلف يفتح اللوحة مخوَّلة.
        prefs.masterCode = "9876"
        assertEquals("wrong-password", cmd("unlockwith", JSONObject().put("value", "1111")).getString("error"))
        assertEquals(1, prefs.failCount)
        assertEquals("panel", cmd("unlockwith", JSONObject().put("value", "٩٨٧٦")).getString("opened"))
        idle()
        val panel = shadowOf(app).nextStartedActivity
        assertEquals(AdminActivity::class.java.name, panel.component?.className)
        assertTrue(panel.getBooleanExtra("authorized", false))
        assertEquals("unlock", cmd("unlockwith", JSONObject().put("value", "1234")).getString("opened"))
        idle()
        assertFalse(prefs.locked)

        // أوامر المالك بلا ملكية الجهاز.
        assertEquals("cannot-hide", cmd("hide", JSONObject().put("value", "com.other")).getString("error"))
        assertEquals("pick-home-manually", cmd("home", JSONObject().put("value", "com.other")).getString("error"))
        assertFalse(cmd("pkgs").getBoolean("owner"))
    }

    @Test fun crashIsRecordedAndShownInThePanel() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        // TvLockApp يمرّر الاستثناء لمعالج سابق؛ يُستبدل هنا بمعالج يسجّله فقط.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            TvLockApp().apply { shadowOf(this).callAttach(app) }.onCreate()
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(boom, passedOn)
        } finally { Thread.setDefaultUncaughtExceptionHandler(previous) }
        assertTrue(prefs.lastError.startsWith("IllegalStateException: java.lang.IllegalStateException: boom"))
        val panel = org.robolectric.Robolectric.buildActivity(AdminActivity::class.java,
            Intent(app, AdminActivity::class.java).putExtra("authorized", true)).setup().get()
        assertTrue(panel.findViewById<android.widget.TextView>(R.id.tvLastError).text.contains("boom"))
    }
}
