package com.mivibex.tvlock

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Before fun locked() {
        LockActivity.current = null
        prefs.locked = true
        prefs.secretCode = "1234"; prefs.masterCode = "9999"
        prefs.arrowSequence = "URDL"; prefs.adminArrows = "DDLL"
    }

    // A lock screen left in front would take the unlock of later test classes.
    @After fun gone() { LockActivity.current = null }

    private fun open() = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    private fun LockActivity.press(vararg codes: Int) = codes.forEach { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }
    private fun LockActivity.type(code: String) = code.forEach { press(KeyEvent.KEYCODE_0 + (it - '0')) }
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun assertPanelAuthorized() {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AdminActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("authorized", false))
    }
    private fun assertReleased(act: LockActivity) {
        assertFalse(prefs.locked); assertTrue(act.isFinishing); assertEquals(0, prefs.failCount)
    }

    @Test fun rightCodeUnlocksAndWrongCodeCounts() {
        val act = open()
        act.type("5")
        assertEquals(1, prefs.failCount)
        assertTrue(prefs.locked); assertFalse(act.isFinishing)
        act.type("1234")
        assertReleased(act)
        assertEquals(0L, prefs.unlockUntil)
        assertEquals(act.getString(R.string.unlocked_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test fun ownerCodeOpensPanelAuthorized() {
        val act = open()
        act.type("9999")
        assertPanelAuthorized()
        assertTrue(prefs.locked)
    }

    @Test fun codesChangedWhileLockedTakeEffect() {
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup()
        lock.get().type("9999")
        lock.pause()
        val panel = Robolectric.buildActivity(AdminActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        panel.findViewById<EditText>(R.id.etCode).setText("2468")
        panel.findViewById<Button>(R.id.btnSave).performClick()
        lock.resume()
        RemoteControl.apply(app, "password", JSONObject().put("value", "DDUU"))
        lock.get().press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        lock.get().type("1234")
        assertTrue(prefs.locked)
        lock.get().type("2468")
        assertReleased(lock.get())
    }

    @Test fun failsafeWordOpensPanelAfterTooManyWrongCodes() {
        val act = open()
        val box = act.findViewById<View>(R.id.failsafeBox)
        repeat(Prefs.FAILSAFE_AFTER - 1) { act.type("5") }
        assertEquals(View.GONE, box.visibility)
        act.type("5")
        assertEquals(View.VISIBLE, box.visibility)
        val word = act.findViewById<EditText>(R.id.etFailsafeWord)
        val ok = act.findViewById<Button>(R.id.btnFailsafeOk)
        word.setText("wrong"); ok.performClick()
        assertEquals(act.getString(R.string.failsafe_wrong), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        word.setText(Prefs.DEFAULT_FAILSAFE); ok.performClick()
        assertPanelAuthorized()
        assertEquals(0, prefs.failCount)
        assertEquals(View.GONE, box.visibility)
    }

    @Test fun unlockMinutesSetUnlockUntil() {
        prefs.unlockMinutes = 30
        val act = open()
        val before = System.currentTimeMillis()
        act.type("1234")
        val after = System.currentTimeMillis()
        assertReleased(act)
        assertTrue(prefs.unlockUntil in before + 30 * 60_000L..after + 30 * 60_000L)
    }

    @Test fun remoteUnlockCommandReleasesLockScreen() {
        val act = open()
        assertEquals(act, LockActivity.current)
        RemoteControl.apply(app, "unlock", JSONObject())
        idle()
        assertReleased(act)
        assertEquals(0L, prefs.unlockUntil)
    }

    @Test fun unlockForBroadcastReleasesLockScreen() {
        val act = open()
        val before = System.currentTimeMillis()
        app.sendBroadcast(Intent(BootReceiver.ACTION_UNLOCK_FOR)
            .putExtra(BootReceiver.EXTRA_CODE, prefs.masterCode).putExtra(BootReceiver.EXTRA_MINUTES, 15))
        idle()
        assertReleased(act)
        assertTrue(prefs.unlockUntil in before + 15 * 60_000L..System.currentTimeMillis() + 15 * 60_000L)
    }

    @Test fun unlockInsideLockWindowSnoozesItToItsEnd() {
        val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT)
        val now = System.currentTimeMillis()
        prefs.lockWindows = hm.format(now - 3_600_000L) + "-" + hm.format(now + 3_600_000L)
        prefs.lockScheduleEnabled = true
        open().type("1234")
        assertTrue(prefs.scheduleSnooze > now + 3_500_000L)
        LockWindows.tick(app)
        assertFalse(prefs.locked)
    }

    @Test fun digitAndArrowBuffersAreKeptApart() {
        val act = open()
        act.type("12")
        act.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        act.type("34")
        assertReleased(act)
    }

    @Test fun progressCountsTheKindTypedLast() {
        val engine = UnlockEngine("1234", "9999", "", "", 3_000)
        engine.onArrow('U', 0); engine.onArrow('D', 10)
        assertEquals(UnlockEngine.Result.PROGRESS, engine.onDigit('1', 20))
        assertEquals(1, engine.progress)
    }

    @Test fun pauseLongerThanTimeoutStartsAgain() {
        prefs.timeoutMs = 1_000
        val act = open()
        act.type("123")
        idle(1_500)
        act.type("4")
        assertTrue(prefs.locked)
        assertEquals(1, prefs.failCount)
    }

    @Test fun powerKeyPassesOtherKeysStay() {
        val act = open()
        assertFalse(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)))
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        assertFalse(act.isFinishing)
    }

    @Test fun keyAfterDimOnlyWakes() {
        prefs.dimAfterMs = 2_000
        val act = open()
        idle(2_500)
        act.type("5")
        assertEquals(0, prefs.failCount)
        act.type("5")
        assertEquals(1, prefs.failCount)
    }

    @Test fun closesWhenNotLocked() {
        prefs.locked = false
        assertTrue(open().isFinishing)
        assertNull(LockActivity.current)
    }
}
