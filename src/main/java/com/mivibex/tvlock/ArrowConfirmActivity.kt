/*
 * Asks the user to re-enter the saved arrow sequence with D-pad keys and, on success, can re-arm
 * the lock. An UnlockEngine given only the arrow sequence and the timeout judges each press, while
 * a StarRowView shows one slot per arrow and marks hits and misses. Power keys always pass through
 * dispatchKeyEvent, arrow key-downs feed the engine, and the finished flag blocks further input
 * once the sequence is complete. On success, finishAndMaybeLock writes the lock state to Prefs and
 * starts LockService, then closes the screen after a short delay.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView

/**
 * شاشة تطلب تسلسل الأسهم المختار للتأكيد؛
 * عند النجاح تُعيد القفل إن كان خيار القفل بعد التأكيد مفعّلاً.
 */
class ArrowConfirmActivity : Activity() {
    private lateinit var engine: UnlockEngine
    private lateinit var prefs: Prefs
    private var starRow: StarRowView? = null
    private var status: TextView? = null
    /**
     * This is set once on success. It stops key handling and makes the pending wrong-entry reset
     * do nothing.
     */
    private var finished = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arrow_confirm)
        prefs = Prefs(this)
        val arrows = prefs.arrowSequence

        // Only the arrow sequence and the timeout are supplied; the other string arguments are
        // empty.
        engine = UnlockEngine("", "", arrows, "", prefs.timeoutMs)
        starRow = findViewById(R.id.starRow)
        status = findViewById(R.id.tvConfirmStatus)

        // The glyphs are the pretty form with spaces removed, and the slot count is the cleaned
        // sequence length, so four arrows give four slots.
        starRow?.glyphs = UnlockEngine.pretty(arrows).replace(" ", "")
        starRow?.count = UnlockEngine.cleanArrows(arrows).length
        starRow?.reset()
        status?.text = getString(R.string.confirm_hint,
            UnlockEngine.prettyLtr(arrows))

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (UnlockEngine.isSystemPowerKey(event.keyCode)) return super.dispatchKeyEvent(event)
        if (finished) return true
        // Only ACTION_DOWN is counted, so each press registers once. Key-ups and non-arrow keys
        // fall through to default handling.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val arrow = UnlockEngine.arrowOf(event.keyCode) ?: return super.dispatchKeyEvent(event)

        // The progress value taken before the press is the index of the slot that failed. After
        // PROGRESS the slot just matched is the new progress minus one, so going from 2 to 3 marks
        // slot 2.
        val before = engine.progress
        when (engine.onArrow(arrow, SystemClock.elapsedRealtime())) {
            UnlockEngine.Result.PROGRESS -> starRow?.markOk(engine.progress - 1)
            UnlockEngine.Result.WRONG -> {
                starRow?.markErr(before)
                status?.text = getString(R.string.confirm_wrong)
                // After 900 ms the engine and stars reset and the hint returns, unless the
                // sequence was completed meanwhile.
                starRow?.postDelayed({
                    if (finished) return@postDelayed
                    engine.reset(); starRow?.reset()
                    status?.text = getString(R.string.confirm_hint,
                        UnlockEngine.prettyLtr(prefs.arrowSequence))
                }, 900)
            }
            UnlockEngine.Result.UNLOCK -> {
                starRow?.markAllOk()
                status?.text = getString(R.string.confirm_ok)
                finishAndMaybeLock()
            }
            else -> {}
        }
        // Arrow key-downs are always consumed, whatever the engine returns.
        return true
    }

    private fun finishAndMaybeLock() {
        if (finished) return
        finished = true
        // Re-locking sets locked, clears unlockUntil and the failure count, then starts the
        // service.
        if (prefs.lockAfterConfirm) {
            prefs.locked = true
            prefs.unlockUntil = 0L
            prefs.clearFail()
            LockService.start(this)
        }
        // The 700 ms delay lets the all-correct stars and message show before the activity closes.
        starRow?.postDelayed({ finish() }, 700)
    }

}
