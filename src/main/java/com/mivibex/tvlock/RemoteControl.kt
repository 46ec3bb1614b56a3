package com.mivibex.tvlock

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import kotlin.ranges.coerceIn

import org.json.JSONObject

/**
 * التحكّم الخارجي — كل أمر يُنفَّذ هنا ويُرجِع ردّاً JSON.
 */
object RemoteControl {

    // الأوامر المعروفة: تشمل opensettings/pkgs/home لإدارة التطبيقات، وupdate للتحديث
    val ACTIONS = setOf("locknow","lock","unlock","unlockfor","password",
        "openpanel","starcount","state","media","sched","setsched","unlockwith",
        "ytadd","opensettings","pkgs","home","hide","show","update")

    const val SCHED_MAX  = 4000 // صلابة ضد نصّ ضخم

    private val main = Handler(Looper.getMainLooper())

    fun apply(app: Context, cmd: String, json: JSONObject): JSONObject {
        val prefs = Prefs(app)
        return when (cmd) {
            // يفتح لوحة الإدارة على الشاشة فوراً
            "openpanel" -> { main.post { openPanelNow(app) }; ok("openpanel") }
            // يُرجِع عدد نجوم باسورد الفتح (طول الأسهم بعد التنظيف)
            "starcount" -> JSONObject().put("ok", true)
                .put("value", UnlockEngine.cleanArrows(prefs.arrowSequence).length)
            // يُجرّب كلمة الفتح على الجهاز نفسه
            "unlockwith" -> {
                // الأرقام العربية تُحوَّل إلى لاتينية؛ المُدخل الرقميّ يُقارَن بالكودَين
                // الرقميَّين، وغيره يُقارَن بباسوردَي الأسهم
                val raw = json.optString("value").trim().map { c ->
                    if (c.code in 0x0660..0x0669) (c.code - 0x0660 + '0'.code).toChar() else c
                }.joinToString("")
                val digits = raw.all { it in '0'..'9' } && raw.isNotEmpty()
                val unlockCode = if (digits) prefs.secretCode
                                 else UnlockEngine.cleanArrows(prefs.arrowSequence)
                val masterCode = if (digits) prefs.masterCode
                                 else UnlockEngine.cleanArrows(prefs.adminArrows)
                val input = if (digits) raw else UnlockEngine.cleanArrows(raw)
                when {
                    input.length < 4 -> fail("too-short")
                    // كود المالك يفتح اللوحة، ما لم يطابق كود الفتح أيضاً
                    masterCode.isNotEmpty() && input == masterCode && input != unlockCode -> {
                        main.post { openPanelNow(app) }
                        JSONObject().put("ok", true).put("done", "panel").put("opened", "panel")
                    }
                    unlockCode.isNotEmpty() && input == unlockCode -> {
                        main.post { releaseNow(app, prefs, 0L) }
                        JSONObject().put("ok", true).put("done", "unlock").put("opened", "unlock")
                    }
                    else -> { prefs.bumpFail(); fail("wrong-password") }
                }
            }
            "unlock" -> { main.post { releaseNow(app, prefs, 0L) }; ok("unlock") }
            // تحديث التطبيق من الإنترنت — صالح فقط لو التطبيق مالك الجهاز.
            // نتيجة التثبيت تُحفَظ في lastUpdate.
            "update" -> {
                val urlStr = json.optString("value").trim()
                if (!Kiosk.isDeviceOwner(app)) {
                    fail("need-device-owner") // يجب تفعيله كمالك جهاز أولاً
                } else if (urlStr.startsWith("https://")) {
                    // التحميل بطيء — يتم في خيط منفصل
                    Thread {
                        runCatching {
                            val apk = Kiosk.downloadApk(app, urlStr)
                            val ok = Kiosk.installApk(app, apk)
                            Prefs(app).lastUpdate = if (ok) "committed ${apk.length()}B" else "install-failed"
                        }.onFailure {
                            Prefs(app).lastUpdate = ("error: ${it.message}").take(180)
                        }
                    }.start()
                    ok("update").put("accepted", true)
                } else fail("https-only")
            }
            // "dev"/"developer" تفتح خيارات المطوّر، وغير ذلك يفتح إعدادات الأندرويد.
            "opensettings" -> {
                val mode = json.optString("value").trim().lowercase()
                main.post {
                    if (mode == "dev" || mode == "developer")
                        Kiosk.openDeveloperOptions(app)
                    else
                        Kiosk.openAndroidSettings(app)
                }
                ok("opensettings")
            }
            // إخفاء/إظهار تطبيق: { value: "package" }
            "hide" -> {
                val pkg = json.optString("value").trim()
                if (Kiosk.hidePackage(app, pkg, true)) ok("hide").put("pkg", pkg)
                else fail("cannot-hide")
            }
            "show" -> {
                val pkg = json.optString("value").trim()
                if (Kiosk.hidePackage(app, pkg, false)) ok("show").put("pkg", pkg)
                else fail("cannot-show")
            }
            // تقرير تطبيقات الجهاز + هل التطبيق مالك الجهاز
            "pkgs" -> JSONObject().put("ok", true)
                .put("owner", Kiosk.isDeviceOwner(app))
                .put("report", Kiosk.packageReport(app))
            // تثبيت تطبيق كالشاشة الرئيسية أو إلغاء التثبيت: { value: "package" | "reset" }
            "home" -> {
                val pkg = json.optString("value").trim()
                when {
                    !Kiosk.isDeviceOwner(app) ->
                        // غير مالك: افتح إعدادات الشاشة الرئيسية ليُختار يدوياً
                        { main.post { Kiosk.openHomeSettings(app) }
                          JSONObject().put("ok", false).put("error", "pick-home-manually") }
                    pkg.isEmpty() -> fail("need-package")
                    pkg == "reset" -> {
                        val done = Kiosk.homeHandlers(app).count { Kiosk.clearPreferredHome(app, it) }
                        ok("home-reset").put("cleared", done)
                    }
                    Kiosk.forcePreferredHome(app, pkg) -> ok("home").put("pkg", pkg)
                    else -> fail("cannot-pin")
                }
            }
            // يُرجِع حالة الجهاز المُختصَرة
            "state" -> stateOf(app, prefs)
            "locknow" -> {
                // قفل فوري: نُشغّل خدمة الحارس أولاً ثم نفتح شاشة القفل مباشرةً
                main.post {
                    prefs.locked = true; prefs.unlockUntil = 0
                    LockService.start(app)
                    LockActivity.launch(app)
                }
                ok("locknow")
            }
            "lock" -> { main.post { prefs.locked = true; prefs.unlockUntil = 0; LockService.start(app) }; ok("lock") }
            "unlockfor" -> {
                val minutes = json.optInt("minutes", 30).coerceIn(1, 1440)
                main.post { releaseNow(app, prefs, minutes.toLong()) }
                ok("unlockfor:$minutes")
            }
            "password" -> {
                val seq = UnlockEngine.cleanArrows(json.optString("value"))
                if (seq.length < UnlockEngine.MIN_ARROW_LENGTH) fail("too-short") else {
                    // لو تطابق الباسورد الجديد مع باسورد المالك أو تداخل معه،
                    // يُولَّد باسورد مالك مختلف عنه
                    val cur = prefs.adminArrows
                    val owner = if (UnlockEngine.overlapping(seq, cur) || seq == cur)
                        makeDistinctOwner(seq) else cur
                    prefs.arrowSequence = seq
                    prefs.adminArrows = owner
                    JSONObject().put("ok", true).put("done", "password:${seq.length}")
                        .put("ownerArrows", owner)
                }
            }
            "setsched" -> {
                val payload = runCatching { JSONObject(json.optString("value")) }.getOrNull()
                if (payload == null) fail("bad-schedule")
                else {
                    applySchedule(prefs, payload)
                    main.post { runCatching { LockWindows.tick(app) }
                        .onFailure { Log.w("TvLockRemote", "tick failed", it) } }
                    JSONObject().put("ok", true).put("done", "setsched")
                        .put("lockEnabled", prefs.lockScheduleEnabled)
                        .put("windows", prefs.lockWindows.lineSequence().count { it.isNotBlank() })
                        .put("clips", prefs.scheduledClips.lineSequence().count { it.isNotBlank() })
                }
            }
            // ytadd: يضيف مصدر يوتيوب (حتى 300 حرف) إلى القائمة،
            // ويُرجِع هل أُضيف وعدد العناصر.
            "ytadd" -> {
                val src = json.optString("value").trim().take(300)
                if (src.isBlank()) fail("bad-source")
                else {
                    val added = prefs.ytAdd(src)
                    JSONObject().put("ok", true)
                        .put("done", if (added) "ytadd" else "ytadd-exists")
                        .put("added", added)
                        .put("count", prefs.ytUrlList().size)
                }
            }
            "sched" -> schedOf(prefs)
            "media" -> {
                // تحميل ملف وسائط من رابط وحفظه: { url, kind: "image"|"video", name }
                val obj = runCatching { JSONObject(json.optString("value")) }.getOrNull()
                val url = obj?.optString("url").orEmpty()
                if (url.isBlank()) fail("bad-media") else {
                    val kind = if (obj?.optString("kind") == "image") "image" else "video"
                    val saved = com.mivibex.tvlock.MediaFetch.saveFrom(
                        app, url, obj?.optString("name").orEmpty().ifBlank { "media" }, kind)
                    if (saved) ok("media:" + obj?.optString("name")) else fail("download-failed")
                }
            }
            else -> fail("unknown-cmd")
        }
    }

    /** قراءة جدول القفل الحالي، وهل الوقت الآن داخل نافذة قفل. */
    fun schedOf(prefs: Prefs): JSONObject = JSONObject()
        .put("ok", true)
        .put("lockEnabled", prefs.lockScheduleEnabled)
        .put("windows", prefs.lockWindows)
        .put("clips", prefs.scheduledClips)
        .put("inside", com.mivibex.tvlock.LockWindows.dueNow(prefs))

    /** حالة الجهاز المُختصَرة لعرضها في شاشة التحكم. */
    fun stateOf(app: Context, prefs: Prefs): JSONObject = JSONObject()
        .put("ok", true)
        .put("locked", prefs.locked)
        .put("unlockUntil", prefs.unlockUntil)
        .put("passwordLen", UnlockEngine.cleanArrows(prefs.arrowSequence).length)
        .put("ownerLen", UnlockEngine.cleanArrows(prefs.adminArrows).length)
        .put("videos", com.mivibex.tvlock.MediaDirs.videosDir(app).listFiles()?.size ?: 0)
        .put("images", com.mivibex.tvlock.MediaDirs.imagesDir(app).listFiles()?.size ?: 0)
        .put("lockSchedule", prefs.lockScheduleEnabled)
        .put("lockWindows", prefs.lockWindows)
        .put("scheduledClips", prefs.scheduledClips)
        .put("ver", runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "")
        .put("upd", prefs.lastUpdate) // "" / committed / install-failed / error:...
        // هل التطبيق الشاشة الرئيسية الافتراضية، وهل خدمة الوصول مفعّلة
        .put("homes", Kiosk.isDefaultHome(app))
        .put("acc", com.mivibex.tvlock.TvAccessService.enabled(app))
        // حالة الجهاز الحقيقية:
        .put("dev", com.mivibex.tvlock.DevActivity.devSettingsOn(app)) // خيارات المطوّر
        .put("adb", com.mivibex.tvlock.DevActivity.adbOn(app))         // debug USB
        .put("devscr", com.mivibex.tvlock.DevActivity.resolves(app, "android.settings.APPLICATION_DEVELOPMENT_SETTINGS"))
        .put("aboutscr", com.mivibex.tvlock.DevActivity.resolves(app, "android.settings.DEVICE_INFO_SETTINGS"))
        .put("securewrite", com.mivibex.tvlock.DevActivity.hasSecureWrite(app))
        .put("brand", com.mivibex.tvlock.DevActivity.brandOf())
        .put("model", com.mivibex.tvlock.DevActivity.modelOf())
        .put("board", com.mivibex.tvlock.DevActivity.boardOf())
        .put("device", com.mivibex.tvlock.DevActivity.deviceOf())

    /**
     * جدولة القفل: النصوص المُمرَّرة تُحفَظ مقصوصةً إلى [SCHED_MAX].
     * مفاتيح مفقودة = لا نلمس إعدادها.
     */
    fun applySchedule(prefs: Prefs, info: JSONObject) {
        if (info.has("windows")) prefs.lockWindows = info.optString("windows").take(SCHED_MAX)
        if (info.has("clips")) prefs.scheduledClips = info.optString("clips").take(SCHED_MAX)
        if (info.has("lockEnabled")) {
            val on = info.optBoolean("lockEnabled", false)
            prefs.lockScheduleEnabled = on
            prefs.scheduleSnooze = 0
            // تعطيل الجدول يلغي علامة القفل الذي بدأه الجدول
            if (!on) prefs.lockedBySchedule = false
        }
    }

    /** فك القفل الآن: إن كانت LockActivity ظاهرة تتولّى الفك، وإلا نفكّه هنا مباشرة. */
    private fun releaseNow(app: Context, prefs: Prefs, minutes: Long) {
        val act = LockActivity.current
        if (act != null) {
            act.releaseFromRemote(minutes)
        } else {
            prefs.locked = false
            prefs.unlockUntil = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0
            prefs.clearFail()
            LockWindows.released(prefs)
            LockService.stop(app)
        }
    }

    /** يفتح لوحة الإدارة مع علامة authorized. */
    private fun openPanelNow(app: Context) {
        runCatching {
            app.startActivity(Intent(app, com.mivibex.tvlock.AdminActivity::class.java)
                .putExtra("authorized", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.w("TvLockRemote", "فتح اللوحة فشل", it) }
    }

    private fun ok(cmd: String) = JSONObject().put("ok", true).put("done", cmd)

    private fun fail(why: String) = JSONObject().put("ok", false).put("error", why)
}
