/*
 * The lock screen. It shows while Prefs.locked and closes otherwise. Number keys and arrows/OK go
 * to an UnlockEngine built from the Prefs codes; the user's code releases the lock, the owner's
 * code opens the panel authorized, and wrong entries are counted until the failsafe word is asked.
 * Power keys pass through; every other key stays here. After dimAfterMs without a key the screen
 * darkens and the media wall pauses; the next key only wakes it.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LockActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var engine: UnlockEngine
    /** الرموز التي بُني منها المحرّك؛ يُعاد بناؤه متى تغيّرت في Prefs. */
    private var codes: List<String>? = null
    private var built = false
    private var root: FrameLayout? = null
    private var starRow: StarRowView? = null
    private var clock: TextView? = null
    private var tvDate: TextView? = null
    private var failsafeBox: View? = null
    private var backdrop: CodeBackdropView? = null
    private var wall: VideoWall? = null
    private var dimmed = false
    private var released = false
    private val handler = Handler(Looper.getMainLooper())

    // نبضة كل ثانية: الساعة والتاريخ، والخلفية تتبع جدار الوسائط.
    private val ticker = object : Runnable {
        override fun run() {
            updateClock()
            val showing = wall?.isShowing == true
            backdrop?.let { if (it.videoPlaying != showing) it.videoPlaying = showing }
            handler.postDelayed(this, 1_000L)
        }
    }
    private val dimRunnable = Runnable { dim() }
    private val clearStars = Runnable { starRow?.reset() }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // فُتحت الشاشة والجهاز غير مقفل: تُغلق.
        if (!prefs.locked) { finish(); return }
        setContentView(R.layout.activity_lock)
        built = true

        root = findViewById(R.id.lockRoot)
        starRow = findViewById(R.id.starRow)
        clock = findViewById(R.id.clock)
        tvDate = findViewById(R.id.tvDate)
        failsafeBox = findViewById(R.id.failsafeBox)

        takeCodes()
        starRow?.visibility = if (prefs.showStar) View.VISIBLE else View.GONE
        tvDate?.visibility = if (prefs.showDate) View.VISIBLE else View.GONE
        val owner = prefs.ownerName
        findViewById<View>(R.id.credit).visibility =
            if (prefs.showCredit && owner.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvCreditName).text = getString(R.string.credit_line, owner)

        findViewById<Button>(R.id.btnFailsafeOk).setOnClickListener { checkFailsafe() }
        if (prefs.failsafeDue) showFailsafe()

        if (prefs.lockTask) {
            findViewById<TextView>(R.id.tvBanner).apply {
                text = Kiosk.enforceMaxLock(this@LockActivity)
                visibility = View.VISIBLE
            }
        }

        // الخلفية أوّلًا ثم الجدار: سطح الجدار يوضع تحتها، وهي لا ترسم شيئًا ما دام يعرض.
        backdrop = BrandUi.attach(this, root, prefs)
        wall = root?.let { VideoWall(this, it, prefs) }
        startWall()
    }

    private fun startWall() {
        val sources = prefs.ytUrlList()
        if (sources.isEmpty()) { wall?.start(); return }
        // استخراج روابط يوتيوب يجري خارج الخيط الرئيسي ثم يُسلَّم للجدار.
        Thread({
            val urls = runCatching { YouTube.resolve("", sources).urls }.getOrDefault(emptyList())
            runOnUiThread {
                val w = wall ?: return@runOnUiThread
                if (isFinishing || isDestroyed) return@runOnUiThread
                w.remoteUrls = urls
                w.refresh()
                w.start()
            }
        }, "tvlock-lock-yt").apply { isDaemon = true }.start()
    }

    override fun onResume() {
        super.onResume()
        if (!built) return
        if (!prefs.locked) { finish(); return }
        takeCodes()
        current = this
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        scheduleDim()
    }

    override fun onPause() {
        if (current === this) current = null
        handler.removeCallbacks(ticker)
        handler.removeCallbacks(dimRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        if (current === this) current = null
        handler.removeCallbacksAndMessages(null)
        wall?.release()
        wall = null
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (UnlockEngine.isSystemPowerKey(code)) return super.dispatchKeyEvent(event)
        if (!built) return true
        val digit = UnlockEngine.digitOf(code)
        // مربّع الطوارئ ظاهر: غير الأرقام (الأسهم وOK والحروف) يتنقّل فيه ويكتب الكلمة،
        // إلا أزرار المغادرة فتبقى محجوزة.
        val toBox = failsafeBox?.visibility == View.VISIBLE && digit == null && code !in LEAVE_KEYS
        if (event.action != KeyEvent.ACTION_DOWN) return if (toBox) super.dispatchKeyEvent(event) else true
        // الضغطة الأولى بعد الإعتام توقظ الشاشة فقط.
        if (dimmed) { wake(); return true }
        scheduleDim()
        if (toBox) return super.dispatchKeyEvent(event)
        takeCodes()
        val now = SystemClock.uptimeMillis()
        val before = engine.progress
        val arrow = UnlockEngine.arrowOf(code)
        val result = when {
            digit != null -> engine.onDigit(digit, now)
            arrow != null -> engine.onArrow(arrow, now)
            else -> UnlockEngine.Result.IGNORED
        }
        onResult(result, before)
        return true
    }

    /** رموز Prefs الآن (قد تتغيّر من اللوحة فوق الشاشة أو بأمر الهاتف password) وعدد نجومها. */
    private fun takeCodes() {
        val now = listOf(prefs.secretCode, prefs.masterCode, prefs.arrowSequence, prefs.adminArrows)
        if (now == codes) return
        codes = now
        engine = UnlockEngine(now[0], now[1], now[2], now[3], prefs.timeoutMs)
        starRow?.count = engine.expectedLength
    }

    private fun onResult(result: UnlockEngine.Result, before: Int) {
        when (result) {
            UnlockEngine.Result.PROGRESS -> {
                handler.removeCallbacks(clearStars)
                starRow?.reset()
                for (i in 0 until engine.progress) starRow?.markOk(i)
            }
            UnlockEngine.Result.WRONG -> {
                starRow?.reset()
                starRow?.markErr(before)
                handler.removeCallbacks(clearStars)
                handler.postDelayed(clearStars, 900L)
                prefs.bumpFail()
                prefs.logAttempt("wrong")
                if (prefs.failsafeDue) showFailsafe()
            }
            UnlockEngine.Result.UNLOCK -> {
                starRow?.markAllOk()
                release(prefs.unlockMinutes, "unlock")
            }
            UnlockEngine.Result.ADMIN -> {
                starRow?.reset()
                prefs.clearFail()
                prefs.logAttempt("admin")
                failsafeBox?.visibility = View.GONE
                openPanel()
            }
            UnlockEngine.Result.IGNORED -> {}
        }
    }

    private fun showFailsafe() {
        failsafeBox?.visibility = View.VISIBLE
        findViewById<EditText>(R.id.etFailsafeWord).requestFocus()
    }

    private fun checkFailsafe() {
        val field = findViewById<EditText>(R.id.etFailsafeWord)
        val word = field.text.toString().trim()
        field.setText("")
        if (prefs.failsafeDue && word == prefs.failsafeWord) {
            prefs.clearFail()
            prefs.logAttempt("failsafe")
            failsafeBox?.visibility = View.GONE
            Toast.makeText(this, R.string.failsafe_ok, Toast.LENGTH_SHORT).show()
            openPanel()
        } else {
            prefs.logAttempt("failsafe-wrong")
            Toast.makeText(this, R.string.failsafe_wrong, Toast.LENGTH_SHORT).show()
        }
    }

    /** لوحة المالك بلا بوابة: الرمز أو الكلمة أُثبتا هنا. */
    private fun openPanel() {
        startActivity(Intent(this, AdminActivity::class.java).putExtra("authorized", true))
    }

    private fun updateClock() {
        val now = Date()
        val pattern = if (prefs.clock24h) "HH:mm" else "hh:mm a"
        clock?.text = SimpleDateFormat(pattern, Locale.getDefault()).format(now)
        if (prefs.showDate) tvDate?.text = DateFormat.getDateInstance(DateFormat.FULL).format(now)
    }

    private fun scheduleDim() {
        handler.removeCallbacks(dimRunnable)
        val after = prefs.dimAfterMs
        if (after > 0) handler.postDelayed(dimRunnable, after)
    }

    private fun dim() {
        if (dimmed) return
        dimmed = true
        wall?.onDim()
        root?.foreground = ColorDrawable(Color.argb(225, 0, 0, 0))
    }

    private fun wake() {
        dimmed = false
        root?.foreground = null
        wall?.onWake()
        scheduleDim()
    }

    /** فك القفل عن بُعد (الهاتف، البث، الجدولة): 0 دقائق = فتح بلا موعد عودة. */
    fun releaseFromRemote(minutes: Long) {
        release(minutes, "remote")
    }

    private fun release(minutes: Long, kind: String) {
        if (released) return
        released = true
        prefs.locked = false
        prefs.unlockUntil = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
        prefs.clearFail()
        prefs.logAttempt(kind)
        LockWindows.released(prefs)
        LockService.stop(this)
        Kiosk.stopLockTask(this)
        Toast.makeText(this, R.string.unlocked_toast, Toast.LENGTH_SHORT).show()
        Kiosk.launchSystemHome(this)
        finish()
    }

    companion object {
        @Volatile var current: LockActivity? = null

        /** أزرار تغادر الشاشة أو تفتح النظام: لا تمرّ أبدًا. */
        private val LEAVE_KEYS = setOf(
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_ASSIST,
            KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_ESCAPE,
        )

        fun launch(ctx: Context) {
            ctx.startActivity(Intent(ctx, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
