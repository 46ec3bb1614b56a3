/*
 * The owner's panel. Opened authorized (extra "authorized", from the lock screen or the phone, both
 * starting AdminActivity itself; never through a launcher alias) it shows the settings form at once;
 * otherwise a gate first takes the owner's code or arrows from the remote. Launched through an instant-lock launcher alias it locks at once and closes.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/** لوحة المالك: بوابة رمز المالك، نموذج الإعدادات، وأزرار الشاشات والأدوات. */
class AdminActivity : Activity() {

    companion object {
        const val EXTRA_AUTHORIZED = "authorized"
        private const val REQ_TREE = 41
    }

    private lateinit var prefs: Prefs
    /** محرّك البوابة؛ null متى ظهرت اللوحة. */
    private var gate: UnlockEngine? = null
    private var stars: StarRowView? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onResume() { super.onResume(); LockState.panelEnter() }
    override fun onStop() { LockState.panelExit(); super.onStop() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // الخدمة الدائمة (وخادم الهاتف) تعمل من أول فتح، قبل أي إعادة تشغيل.
        RelayService.start(this)
        // أيقونات القفل الفوري: تقفل وتُغلق دون أن تُظهر شيئاً.
        if (IconSwitcher.isInstantLock(this, intent)) { lockNow(); return }
        // الإذن لا يُقبل عبر اسم بديل مُصدَّر في المشغّل: أي تطبيق يستطيع فتحه.
        if (intent.getBooleanExtra(EXTRA_AUTHORIZED, false) && intent.component?.className == javaClass.name) showPanel()
        else showGate()
    }

    private fun lockNow() {
        prefs.locked = true
        prefs.unlockUntil = 0L
        LockService.start(this)
        LockActivity.launch(this)
        finish()
    }

    // ── البوابة: رمز المالك بالأرقام أو بالأسهم ———————————————————————————

    private fun showGate() {
        setContentView(R.layout.activity_admin_gate)
        BrandUi.attach(this, findViewById<FrameLayout>(R.id.gateBackdrop), prefs)
        gate = UnlockEngine("", prefs.masterCode, "", prefs.adminArrows, prefs.timeoutMs)
        stars = findViewById<StarRowView>(R.id.starRow).apply {
            count = maxOf(prefs.masterCode.length, UnlockEngine.cleanArrows(prefs.adminArrows).length)
        }
        findViewById<Button>(R.id.btnGateBack).setOnClickListener { finish() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val engine = gate ?: return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN || UnlockEngine.isSystemPowerKey(event.keyCode))
            return super.dispatchKeyEvent(event)
        val now = SystemClock.elapsedRealtime()
        val before = engine.progress
        val result = UnlockEngine.digitOf(event.keyCode)?.let { engine.onDigit(it, now) }
            ?: UnlockEngine.arrowOf(event.keyCode)?.let { engine.onArrow(it, now) }
            ?: return super.dispatchKeyEvent(event)
        when (result) {
            UnlockEngine.Result.PROGRESS -> stars?.markOk(engine.progress - 1)
            UnlockEngine.Result.ADMIN -> showPanel()
            UnlockEngine.Result.WRONG -> {
                // النجمة الخاطئة حمراء، ثم يبدأ الإدخال من جديد.
                stars?.markErr(before)
                stars?.postDelayed({ if (gate != null && !engine.hasPendingInput) stars?.reset() }, 900)
            }
            else -> {}
        }
        return true
    }

    // ── اللوحة ————————————————————————————————————————————————

    private fun showPanel() {
        gate = null; stars = null
        setContentView(R.layout.activity_admin)
        loadForm()
        click(R.id.btnSave) { save() }
        click(R.id.btnLockNow) { lockNow() }
        // الفتح الآن بالطريق نفسه الذي يسلكه أمر الهاتف unlock.
        click(R.id.btnUnlock) { RemoteControl.apply(applicationContext, "unlock", JSONObject()) }
        click(R.id.btnOpenSched) { startActivity(Intent(this, ScheduleActivity::class.java)) }
        click(R.id.btnDev) { startActivity(Intent(this, DevActivity::class.java)) }
        click(R.id.btnAbout) { startActivity(Intent(this, AboutActivity::class.java)) }
        click(R.id.btnConfirmArrows) { startActivity(Intent(this, ArrowConfirmActivity::class.java)) }
        click(R.id.btnBackdrop) {
            val next = (prefs.backdropTheme + 1) % Brand.THEMES.size
            prefs.backdropTheme = next
            toast(getString(R.string.backdrop_changed, Brand.THEMES[next]))
        }
        click(R.id.btnPairNew) { prefs.newPairCode(); showTexts() }
        click(R.id.btnFullControl) { policyResult(Kiosk.applyOwnerPolicy(this)); showTexts() }
        click(R.id.btnReleaseOwner) { policyResult(Kiosk.releaseOwnerPolicy(this)); showTexts() }
        click(R.id.btnHomeSettings) { if (!Kiosk.openHomeSettings(this)) toast(getString(R.string.settings_open_failed)) }
        click(R.id.btnAndroidSettings) { if (!Kiosk.openAndroidSettings(this)) toast(getString(R.string.settings_open_failed)) }
        click(R.id.btnDeviceAdmin) {
            open(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, Kiosk.admin(this))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_why)))
        }
        click(R.id.btnOverlay) {
            open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        click(R.id.btnPickFolder) {
            runCatching { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE) }
                .onFailure { toast(getString(R.string.settings_open_failed)) }
        }
        click(R.id.btnSelectAll) { videoBoxes().forEach { it.isChecked = true } }
        click(R.id.btnSelectNone) { videoBoxes().forEach { it.isChecked = false } }
        click(R.id.btnYtFetch) { ytFetch() }
        click(R.id.btnYtSearch) { ytSearch() }
        // أيقونات المشغّل: btnIcon0–3 الرئيسية و btnIcon4–7 للقفل الفوري، وزرّ بلا قفل فوري (-1).
        listOf(R.id.btnIcon0, R.id.btnIcon1, R.id.btnIcon2, R.id.btnIcon3,
            R.id.btnIcon4, R.id.btnIcon5, R.id.btnIcon6, R.id.btnIcon7).forEachIndexed { i, id ->
            click(id) {
                if (i < 4) switchIcons(i, IconSwitcher.currentNowSafe(this), R.string.icon_switched)
                else switchIcons(IconSwitcher.currentMainSafe(this), i - 4, R.string.icon_switched)
            }
        }
        findViewById<LinearLayout>(R.id.adminRoot).findViewWithTag<Button>("iconNowOff")
            .setOnClickListener { switchIcons(IconSwitcher.currentMainSafe(this), -1, R.string.icon_now_off_msg) }
        showTexts()
        showVideos()
    }

    private fun loadForm() {
        text(R.id.etCode).setText(prefs.secretCode)
        text(R.id.etMaster).setText(prefs.masterCode)
        text(R.id.etArrows).setText(prefs.arrowSequence)
        text(R.id.etAdminArrows).setText(prefs.adminArrows)
        text(R.id.etTimeout).setText((prefs.timeoutMs / 1000).toString())
        text(R.id.etDim).setText((prefs.dimAfterMs / 1000).toString())
        text(R.id.etUnlock).setText(prefs.unlockMinutes.toString())
        text(R.id.etFailsafe).setText(prefs.failsafeWord)
        text(R.id.etOwnerName).setText(prefs.ownerName)
        text(R.id.etHome).setText(prefs.homePackage)
        text(R.id.etVideoDir).setText(prefs.videoDir)
        text(R.id.etVideoUrls).setText(prefs.videoUrls)
        text(R.id.etYtUrls).setText(prefs.ytUrls)
        box(R.id.cbStar).isChecked = prefs.showStar
        box(R.id.cbShield).isChecked = prefs.overlayShield
        box(R.id.cbLockTask).isChecked = prefs.lockTask
        box(R.id.cbLockAfter).isChecked = prefs.lockAfterConfirm
        box(R.id.cbClock24).isChecked = prefs.clock24h
        box(R.id.cbDate).isChecked = prefs.showDate
        box(R.id.cbCredit).isChecked = prefs.showCredit
        box(R.id.cbVideo).isChecked = prefs.videoEnabled
        box(R.id.cbMuted).isChecked = prefs.muted
        box(R.id.cbShuffle).isChecked = prefs.shuffle
        box(R.id.cbHideGa).isChecked = prefs.hideAssistant
    }

    /** يتحقق من الرموز ثم يحفظ النموذج كلّه؛ عند أول خطأ تظهر رسالته ولا يُحفظ شيء. */
    private fun save() {
        val code = field(R.id.etCode).filter { it in '0'..'9' }
        val master = field(R.id.etMaster).filter { it in '0'..'9' }
        val arrows = UnlockEngine.cleanArrows(field(R.id.etArrows))
        val adminArrows = UnlockEngine.cleanArrows(field(R.id.etAdminArrows))
        val min = UnlockEngine.MIN_ARROW_LENGTH
        val error = when {
            code.length < 4 -> getString(R.string.err_code_short)
            master.length < 4 -> getString(R.string.err_master_short)
            arrows.length < min -> getString(R.string.err_arrow_short, min)
            adminArrows.length < min -> getString(R.string.err_admin_arrow_short, min)
            // الأقصر يكتمل أولاً فلا يُبلغ الأطول أبداً.
            code.startsWith(master) || master.startsWith(code) -> getString(R.string.err_code_overlap)
            UnlockEngine.overlapping(arrows, adminArrows) -> getString(R.string.err_arrow_overlap)
            else -> null
        }
        if (error != null) { toast(error); return }
        prefs.secretCode = code
        prefs.masterCode = master
        prefs.arrowSequence = arrows
        prefs.adminArrows = adminArrows
        field(R.id.etTimeout).toLongOrNull()?.let { prefs.timeoutMs = it * 1000 }
        field(R.id.etDim).toLongOrNull()?.let { prefs.dimAfterMs = it * 1000 }
        field(R.id.etUnlock).toLongOrNull()?.let { prefs.unlockMinutes = it }
        prefs.failsafeWord = field(R.id.etFailsafe).trim()
        prefs.ownerName = field(R.id.etOwnerName)
        prefs.homePackage = field(R.id.etHome)
        prefs.videoDir = field(R.id.etVideoDir)
        prefs.videoUrls = lines(R.id.etVideoUrls)
        prefs.ytUrls = lines(R.id.etYtUrls)
        prefs.showStar = box(R.id.cbStar).isChecked
        prefs.overlayShield = box(R.id.cbShield).isChecked
        prefs.lockTask = box(R.id.cbLockTask).isChecked
        prefs.lockAfterConfirm = box(R.id.cbLockAfter).isChecked
        prefs.clock24h = box(R.id.cbClock24).isChecked
        prefs.showDate = box(R.id.cbDate).isChecked
        prefs.showCredit = box(R.id.cbCredit).isChecked
        prefs.videoEnabled = box(R.id.cbVideo).isChecked
        prefs.muted = box(R.id.cbMuted).isChecked
        prefs.shuffle = box(R.id.cbShuffle).isChecked
        prefs.hideAssistant = box(R.id.cbHideGa).isChecked
        prefs.setExcluded(videoBoxes().filter { !it.isChecked }.map { it.tag as String })
        toast(getString(R.string.save_done))
        showTexts()
        showVideos()
    }

    private fun showTexts() {
        findViewById<TextView>(R.id.tvPair).text =
            getString(R.string.pair_info, PairServer.localAddress(), PairServer.PORT, prefs.pairCode)
        findViewById<TextView>(R.id.tvDiag).text = getString(R.string.diag_title) + "\n" +
            Kiosk.diagnostics(this).joinToString("\n") { (if (it.second) "✓ " else "✗ ") + it.first }
        findViewById<TextView>(R.id.tvLastError).text =
            getString(R.string.last_error, prefs.lastError.ifBlank { "—" }, Kiosk.lastUpdateText(this).ifBlank { "—" })
        findViewById<TextView>(R.id.tvVideoInfo).text =
            getString(R.string.video_info, VideoWall.countLocal(this, prefs), prefs.enabledUrlCount())
        findViewById<TextView>(R.id.tvFolder).text = prefs.treeUri.ifBlank { null }
            ?.let { getString(R.string.folder_current, Uri.decode(it)) } ?: getString(R.string.folder_none)
    }

    /** مربّع اختيار لكل عنصر وسائط؛ غير المختار يُستبعد من الجدار عند الحفظ. */
    private fun showVideos() {
        val list = findViewById<LinearLayout>(R.id.videoList)
        list.removeAllViews()
        VideoWall.allItemsOf(this, prefs).forEach { item ->
            list.addView(CheckBox(this).apply {
                text = item.label; tag = item.key; isChecked = prefs.isSelected(item.key)
                setTextColor(resources.getColor(R.color.lockInk))
            })
        }
    }

    private fun videoBoxes(): List<CheckBox> = findViewById<LinearLayout>(R.id.videoList).let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<CheckBox>()
    }

    private fun switchIcons(main: Int, now: Int, msg: Int) {
        IconSwitcher.apply(this, main, now)
        toast(getString(msg))
    }

    private fun policyResult(done: List<String>) =
        toast(if (done.isEmpty()) getString(R.string.full_need_owner)
              else getString(R.string.full_done, done.joinToString("\n")))

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQ_TREE || resultCode != RESULT_OK || uri == null) return
        // إذن قراءة دائم كي يبقى المجلد مقروءاً بعد إعادة التشغيل.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        prefs.treeUri = uri.toString()
        showTexts()
        showVideos()
    }

    // ── يوتيوب ————————————————————————————————————————————————

    private fun ytFetch() {
        val sources = prefs.ytUrlList()
        if (sources.isEmpty()) { toast(getString(R.string.yt_no_sources)); return }
        toast(getString(R.string.yt_reading))
        background({ YouTube.resolve("", sources).summary }) { toast(it) }
    }

    private fun ytSearch() {
        val input = EditText(this)
        AlertDialog.Builder(this).setTitle(R.string.yt_search_title).setView(input)
            .setPositiveButton(R.string.yt_search_go) { _, _ ->
                val q = input.text.toString().trim()
                if (q.isNotEmpty()) background({ YouTube.search(q) }) { showResults(it) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showResults(found: List<YouTubeLocal.Entry>) {
        if (found.isEmpty()) { toast(getString(R.string.yt_search_none)); return }
        val labels = found.map { it.title.ifBlank { YouTube.shortLabel(it.url) } }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.yt_search_title)
            .setItems(labels) { _, i ->
                toast(getString(if (prefs.ytAdd(found[i].url)) R.string.yt_added else R.string.yt_added_dup))
                // يبقى الحقل مطابقاً للمحفوظ كي لا يمحو الحفظ التالي ما أُضيف.
                text(R.id.etYtUrls).setText(prefs.ytUrls)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** الشبكة خارج الخيط الرئيسي؛ تُعرض النتيجة عليه ما دامت الشاشة قائمة. */
    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        Thread {
            val r = runCatching(work)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                r.onSuccess(done).onFailure { toast(it.message ?: it.javaClass.simpleName) }
            }
        }.start()
    }

    // ── أدوات صغيرة ——————————————————————————————————————————————

    private fun click(id: Int, action: () -> Unit) = findViewById<Button>(id).setOnClickListener { action() }
    private fun text(id: Int) = findViewById<EditText>(id)
    private fun field(id: Int) = text(id).text.toString()
    private fun box(id: Int) = findViewById<CheckBox>(id)
    /** سطر لكل عنصر، بلا أسطر فارغة. */
    private fun lines(id: Int) = field(id).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }.onFailure { toast(getString(R.string.settings_open_failed)) }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
