package com.mivibex.tvlock

import android.app.Activity
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * أدوات إدارة التطبيق الداخلي للجهاز (وضع المالك / Kiosk).
 * تعمل كاملة عند تنصيب TV Lock كـ Device Owner؛ وفي الوضع العادي
 * توفّر التشخيص وما يمكن فعله بلا صلاحيات.
 */
object Kiosk {

    private const val TAG = "TvLockKiosk"

    /** حجم أقصى لمِلف التحديث المحمَّل. */
    private const val MAX_APK_BYTES = 80L * 1024 * 1024

    fun dpm(ctx: Context) =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun admin(ctx: Context) = ComponentName(ctx, TvLockAdminReceiver::class.java)

    fun adminComponent(ctx: Context) = admin(ctx)

    // ---------- حالة الجهاز / مشغّل النظام ----------

    /** هل تطبيقنا هو المشغّل الرئيسي الافتراضي؟ */
    fun isDefaultHome(ctx: Context): Boolean = try {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = ctx.packageManager.resolveActivity(probe, 0)
        resolved?.activityInfo?.packageName == ctx.packageName
    } catch (t: Throwable) {
        Log.w(TAG, "تعذّر فحص المشغّل الافتراضي", t); false
    }

    /** فتح شاشة إعدادات المشغّل الافتراضي في نظام أندرويد. */
    fun openHomeSettings(ctx: Context): Boolean = try {
        ctx.startActivity(
            Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ); true
    } catch (t: Throwable) {
        Log.w(TAG, "لا توجد شاشة إعدادات للمشغّل", t); false
    }

    // ---------- فتح إعدادات أندرويد (الزر «إعدادات») ----------

    /** يفتح واجهة إعدادات نظام أندرويد الأصلية، أو شاشة معلومات الجهاز بديلاً. */
    fun openAndroidSettings(ctx: Context): Boolean {
        if (tryOpenSettings(ctx, Settings.ACTION_SETTINGS)) return true
        if (tryOpenSettings(ctx, android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS)) return true
        Log.w(TAG, "تعذّر فتح إعدادات أندرويد")
        return false
    }

    private fun tryOpenSettings(ctx: Context, action: String): Boolean = try {
        ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (t: Throwable) { false }

    /** يفتح شاشة خيارات المطوّر (مع محاولة تفعيلها كمالك الجهاز). */
    fun openDeveloperOptions(ctx: Context): Boolean {
        try {
            if (isDeviceOwner(ctx)) dpm(ctx).setGlobalSetting(admin(ctx), "development_settings_enabled", "1")
        } catch (t: Throwable) { Log.w(TAG, "تعذّر فرض خيارات المطوّر", t) }
        if (tryOpenSettings(ctx, android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) return true
        if (tryOpenSettings(ctx, Settings.ACTION_SETTINGS)) return true
        Log.w(TAG, "خيارات المطوّر غير متاحة على هذا الجهاز")
        return false
    }

    /**
     * يفرض عزل الجهاز داخل شاشتنا.
     *  - Device Owner: تُسجَّل حزمتنا لـ Lock Task وتُخفى ميزات النظام ثم startLockTask.
     *  - غير مالك: startLockTask لتثبيت الشاشة إن أمكن.
     * ترجع نصاً يصف حالة العزل للمستخدم.
     */
    fun enforceMaxLock(activity: Activity): String {
        val d = dpm(activity)
        val isOwner = d.isDeviceOwnerApp(activity.packageName)
        return if (isOwner) {
            try {
                d.setLockTaskPackages(admin(activity), arrayOf(activity.packageName))
                if (Build.VERSION.SDK_INT >= 28) {
                    d.setLockTaskFeatures(admin(activity), android.app.admin.DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                }
                activity.startLockTask()
                activity.getString(R.string.maxlock_owner_ok)
            } catch (t: Throwable) {
                Log.w(TAG, "فشل تفعيل Lock Task", t)
                activity.getString(R.string.maxlock_need_owner)
            }
        } else {
            try {
                activity.startLockTask()
                activity.getString(R.string.maxlock_pinning)
            } catch (t: Throwable) {
                activity.getString(R.string.maxlock_need_owner)
            }
        }
    }

    fun isDeviceOwner(ctx: Context): Boolean = try {
        dpm(ctx).isDeviceOwnerApp(ctx.packageName)
    } catch (t: Throwable) { false }

    /** هل مسجَّل كمسؤول جهاز (Admin) حتى في الوضع العادي؟ */
    fun isAdminActive(ctx: Context): Boolean = try {
        dpm(ctx).isAdminActive(admin(ctx))
    } catch (t: Throwable) { false }

    // ---------- Kiosk داخلي (Lock Task) ----------

    fun startLockTask(activity: Activity) {
        val prefs = Prefs(activity)
        if (!prefs.lockTask || !isDeviceOwner(activity)) return
        try { activity.startLockTask() } catch (t: Throwable) { Log.w(TAG, "startLockTask failed", t) }
    }

    fun stopLockTask(activity: Activity) {
        try { activity.stopLockTask() } catch (t: Throwable) { /* ignore */ }
    }

    // ---------- سياسة المالك ----------

    /** تُطبّق سياسات أقوى عند تنصيبنا كـ Device Owner. ترجع قائمة بما طُبّق. */
    fun applyOwnerPolicy(ctx: Context): List<String> {
        val out = mutableListOf<String>()
        val d = dpm(ctx)
        val admin = admin(ctx)
        if (!isDeviceOwner(ctx)) return out

        runCatching { d.setUninstallBlocked(admin, ctx.packageName, true); out += "منع إلغاء التثبيت" }
        runCatching { d.setStatusBarDisabled(admin, true); out += "تعطيل شريط الحالة والأزرار السريعة" }
        runCatching {
            d.setLockTaskPackages(admin, arrayOf(ctx.packageName))
            out += "تثبيت التطبيق كتطبيق Lock Task وحيد"
        }
        if (Build.VERSION.SDK_INT >= 28) {
            runCatching {
                d.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                out += "إخفاء أزرار النظام داخل القفل"
            }
        }
        // إخفاء مساعد Google (يمنع فتحه بزر المايك).
        if (Prefs(ctx).hideAssistant) {
            runCatching {
                d.setApplicationHidden(admin, ASSISTANT_PKG, true)
                out += "إخفاء مساعد Google (يمنع فتحه بزر المايك)"
            }
        }
        return out
    }

    /**
     * يُلغي سياسات المالك المطبّقة: قائمة Lock Task، شريط الحالة،
     * إخفاء المساعد، ومنع إلغاء التثبيت.
     */
    fun releaseOwnerPolicy(ctx: Context): List<String> {
        val out = mutableListOf<String>()
        val d = dpm(ctx)
        val admin = admin(ctx)
        if (!isDeviceOwner(ctx)) return out
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= 28)
                d.setLockTaskFeatures(admin, android.app.admin.DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
            d.setLockTaskPackages(admin, arrayOf())          // إزالة قائمة الـ Lock Task
            d.setStatusBarDisabled(admin, false)              // إعادة شريط الحالة
            d.setApplicationHidden(admin, ASSISTANT_PKG, false) // إظهار مساعد Google
            d.setUninstallBlocked(admin, ctx.packageName, false) // إزالة منع إلغاء التثبيت
            out += "أُزيلت كل سياسات المالك"
        }
        return out
    }

    // ---------- تحديد المشغّل الرئيسي (واجهة نظام التشغيل) ----------

    /**
     * يُطلق شاشة نظام أندرويد الرئيسية.
     * يُفضَّل المشغّل المحدَّد في الإعدادات، وإلا يُطلق تلقائياً أفضل مشغّل آخر غيرنا.
     */
    fun launchSystemHome(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        val home = prefs.homePackage
        val pm = ctx.packageManager
        if (home.isNotEmpty()) {
            val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(home).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { ctx.startActivity(i); return true }
            catch (t: Throwable) { Log.w(TAG, "لا يمكن تشغيل المشغّل المحدّد $home", t) }
        }
        val handlers = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .filter { it.activityInfo.packageName != ctx.packageName }
        // الترتيب يُعطي الأولوية لمشغّلات التلفاز ويؤخّر شاشات الإعداد.
        val best = handlers.sortedByDescending { score(ctx, it.activityInfo.packageName) }.firstOrNull()
            ?: return false
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setComponent(ComponentName(best.activityInfo.packageName, best.activityInfo.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { ctx.startActivity(i); true }
        catch (t: Throwable) { Log.w(TAG, "لا يمكن تشغيل المشغّل ${best.activityInfo.packageName}", t); false }
    }

    /** تقييم مشغّل نظام الأندرويد المرشّح — لو كان تلفازياً وليس مشغّل إعداد/تطبيق. */
    private fun score(ctx: Context, pkg: String): Int {
        var s = 0
        if (ctx.packageManager.getLeanbackLaunchIntentForPackage(pkg) != null) s += 4  // تلفاز صالح
        val lc = pkg.lowercase()
        if (lc.contains("launcher")) s += 3                                            // مشغّل
        if (lc.contains("tv")) s += 2
        if (lc.contains("setup") || lc.contains("provision") || lc.contains("wraith")) s -= 10 // إعداد
        if (lc == "com.android.settings") s -= 5                                       // شاشة نظام
        return s
    }

    // ---------- التشخيص ----------

    fun diagnostics(ctx: Context): List<Pair<String, Boolean>> = listOf(
        "Device Owner" to isDeviceOwner(ctx),
        "مسؤول الجهاز مُفعّل" to isAdminActive(ctx),
        "الرسم فوق التطبيقات (SYSTEM_ALERT_WINDOW)" to Settings.canDrawOverlays(ctx),
        "خدمة إمكانية الوصول (درع بلا إذن الرسم)" to TvAccessService.enabled(ctx),
        "مشغّل نظام آخر موجود" to hasOtherHome(ctx)
    )

    private fun hasOtherHome(ctx: Context): Boolean = try {
        val h = ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        h.any { it.activityInfo.packageName != ctx.packageName }
    } catch (t: Throwable) { false }

    /** HOME الحاليّ (ما الذي يُعيده الجهاز للشاشة عند الضغط على Home). */
    fun currentHome(ctx: Context): String = try {
        val h = ctx.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        h?.activityInfo?.packageName ?: ""
    } catch (t: Throwable) { "" }

    /** المشغّلات الأخرى التي تسجّل نوايا HOME في PackageManager. */
    fun homeHandlers(ctx: Context): List<String> = try {
        ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .map { it.activityInfo.packageName }.filter { it != ctx.packageName }.distinct()
    } catch (t: Throwable) { emptyList() }

    // مكوّن HOME في مشغّل معيّن (للتفضيل المستمر على HOME).
    private fun homeActivityOf(ctx: Context, pkg: String): ComponentName? = try {
        val h = ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg), 0).firstOrNull()
        h?.let { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
    } catch (t: Throwable) { null }

    /**
     * تثبيت مشغّل تفضيلي دائم على HOME (للمالك).
     * يستخدم DevicePolicyManager.addPersistentPreferredActivity.
     */
    fun forcePreferredHome(ctx: Context, pkg: String): Boolean {
        if (!isDeviceOwner(ctx)) return false
        val comp = homeActivityOf(ctx, pkg) ?: return false
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        }
        return try {
            dpm(ctx).addPersistentPreferredActivity(admin(ctx), filter, comp); true
        } catch (t: Throwable) { Log.w(TAG, "تعذّر تثبيت الشاشة الرئيسية $pkg", t); false }
    }

    /** رفع التفضيل المستمر لمشغّل معيّن. */
    fun clearPreferredHome(ctx: Context, pkg: String): Boolean {
        if (!isDeviceOwner(ctx)) return false
        return try {
            dpm(ctx).clearPackagePersistentPreferredActivities(admin(ctx), pkg); true
        } catch (t: Throwable) { Log.w(TAG, "تعذّر رفع تثبيت الشاشة الرئيسية $pkg", t); false }
    }

    /** إظهار/إخفاء حزمة معيّنة من النظام (للمالك). */
    fun hidePackage(ctx: Context, pkg: String, hidden: Boolean): Boolean {
        if (!isDeviceOwner(ctx) || pkg.isBlank()) return false
        return try { dpm(ctx).setApplicationHidden(admin(ctx), pkg, hidden); true }
        catch (t: Throwable) { Log.w(TAG, "تعذّر تغيير إظهار $pkg", t); false }
    }

    // تقرير الحزم: المشغّل الحالي، مشغّلات HOME، تطبيقات الطرف الثالث، والحزم المشتبه بأنها مشغّلات.
    fun packageReport(ctx: Context): String {
        val pm = ctx.packageManager
        val all = try { pm.getInstalledPackages(0).map { it.packageName } } catch (t: Throwable) { emptyList() }
        val thirdParty = try {
            pm.getInstalledPackages(0).filter {
                val ai = it.applicationInfo; ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0
            }.map { it.packageName }
        } catch (t: Throwable) { emptyList() }
        val launcherish = all.filter { p -> listOf("launcher","recommend","store","smartdevice","coocaa","demonow","home","tv").any { p.contains(it, true) } }
        return "home=${currentHome(ctx)} | handlers=${homeHandlers(ctx).joinToString(",")} | third=${thirdParty.joinToString(",")} | suspects=${launcherish.joinToString(",")}".take(3800)
    }

    // ---------- التحديث: تحميل APK + تثبيت صامت عبر PackageInstaller ----------

    /**
     * يحمّل مِلف APK من رابط (يفرض HTTPS) إلى ذاكرة التطبيق. يرمي IllegalArgumentException
     * إن لم يكن HTTPS.
     */
    @Throws(IOException::class)
    fun downloadApk(ctx: Context, url: String): File {
        require(url.startsWith("https://")) { "https-only" }
        val out = File(ctx.cacheDir, "update.apk")
        if (out.exists()) out.delete()
        val conn = (URL(url).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "TvLock-Updater")
        }
        try {
            conn.inputStream.use { input ->
                FileOutputStream(out).use { fos ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        total += n
                        if (total > MAX_APK_BYTES) throw IllegalStateException("too-large")
                        fos.write(buf, 0, n)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        if (out.length() < 1024) throw IllegalStateException("empty-apk")
        return out
    }

    /** يثبّت ملف APK صامتاً عبر PackageInstaller (يحتاج Device Owner). */
    @Throws(IOException::class)
    fun installApk(ctx: Context, file: File): Boolean {
        if (!isDeviceOwner(ctx)) return false
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        return try {
            installer.openSession(sessionId).use { session ->
                FileInputStream(file).use { input ->
                    session.openWrite("base.apk", 0, -1).use { out ->
                        input.copyTo(out, 64 * 1024)
                    }
                }
                // يُبلَّغ UpdateReceiver بنتيجة التثبيت.
                val intent = Intent(ctx, UpdateReceiver::class.java).setAction(ACTION_UPDATE_DONE)
                // Mutable, so the installer can add its status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                val pi = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
                session.commit(pi.intentSender)
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "تعذّر تثبيت التحديث", t)
            try { installer.abandonSession(sessionId) } catch (_: Throwable) {}
            false
        }
    }

    const val ACTION_UPDATE_DONE = "com.example.tvlock.UPDATE_DONE"

    /** نص آخر تحديث مطبّق كما هو محفوظ في الإعدادات. */
    fun lastUpdateText(ctx: Context): String = Prefs(ctx).lastUpdate
    const val ASSISTANT_PKG = "com.google.android.googlequicksearchbox"
}
