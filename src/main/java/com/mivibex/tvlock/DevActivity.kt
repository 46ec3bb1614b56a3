/*
 * Shows whether developer options, adb, unknown-source installs and secure-settings write access
 * are on, and offers buttons that try to switch them on or open the matching system settings page.
 * Each open attempt walks an ordered list of intents, then explicit Settings components, and stops
 * at the first startActivity that does not throw. Failures are reported in the guide text, not
 * raised. switchOn writes the global flags directly when WRITE_SECURE_SETTINGS is granted and
 * again through DevicePolicyManager when the app is device owner, then re-renders and picks what
 * to open from the fresh state. The companion reads the same flags so other code can query them
 * with only a Context.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/**
 * شاشة حالة خصائص المطوّر وadb، مع أزرار تفتح صفحات الإعدادات المتعلقة بها.
 */
class DevActivity : Activity() {

    /**
     * Wraps the base context with the locale saved through Lang, so this screen's strings follow
     * the chosen UI language; with no saved tag the base context is used unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    /**
     * Re-rendering on every resume makes changes made in a settings page opened from here show up
     * as soon as the user returns.
     */
    override fun onResume() {
        super.onResume()
        LockState.panelEnter()
        render()
    }

    override fun onStop() {
        LockState.panelExit()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dev)

        findViewById<Button>(R.id.btnDevOpen).setOnClickListener {
            // يفتح خصائص المطوّر إن كانت مفعّلة، وإلا صفحة معلومات الجهاز
            val ok = if (devSettingsOn()) openDevSettings() else openAbout()
            // False means every intent and every explicit component threw; the guide line then
            // shows the failure text in place of the current hint.
            if (!ok) guide(getString(R.string.dev_open_failed))
        }
        findViewById<Button>(R.id.btnDevAbout).setOnClickListener {
            if (!openAbout()) guide(getString(R.string.dev_open_failed))
        }
        findViewById<Button>(R.id.btnDevAuto).setOnClickListener { switchOn() }
        findViewById<Button>(R.id.btnDevInstall).setOnClickListener { openInstallSettings() }
        findViewById<Button>(R.id.btnDevRefresh).setOnClickListener { render() }
        findViewById<Button>(R.id.btnDevClose).setOnClickListener { finish() }
    }

    /**
     * يحاول تفعيل خصائص المطوّر وadb بكتابة الإعدادات مباشرة إن مُنح الإذن، أو
     * عبر صلاحية مالك الجهاز؛ فإن لم يكتمل التفعيل يفتح صفحة الإعدادات المناسبة.
     */
    private fun switchOn() {
        if (hasSecureWrite()) {
            // Without the permission putInt throws; putGlobal swallows that, so the device-owner
            // path below is still tried.
            putGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
            putGlobal(Settings.Global.ADB_ENABLED, 1)
        }
        val dpm = getSystemService(DevicePolicyManager::class.java)
        // This path is independent of the secure-write one, so both can run in the same call and
        // write the same keys.
        if (dpm != null && dpm.isDeviceOwnerApp(packageName)) {
            val admin = Kiosk.adminComponent(this)
            dpGlobal(dpm, admin, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
            dpGlobal(dpm, admin, Settings.Global.ADB_ENABLED)
            clearRestriction(dpm, admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
            // The global variant of the restriction exists only from API 29, so older releases
            // skip it.
            if (Build.VERSION.SDK_INT >= 29) {
                clearRestriction(
                    dpm, admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY
                )
            }
        }
        // Rendering before the checks makes the status lines show what the writes achieved, even
        // when a settings page opens next.
        render()
        // Success needs both flags to read back as 1; for example dev=1 and adb=0 falls through
        // and opens developer options so adb can be switched by hand.
        if (devSettingsOn() && adbOn()) {
            toast(getString(R.string.dev_ok))
            return
        }
        // Developer options open only if already revealed; otherwise the device info page, where
        // they are unlocked, is opened.
        val opened = if (devSettingsOn()) openDevSettings() else openAbout()
        if (!opened) {
            guide(getString(R.string.dev_open_failed))
            return
        }
        // Once a page is open, the manual-switch hint replaces render's guide only when the app
        // lacks secure-write access.
        if (!hasSecureWrite()) guide(getString(R.string.dev_need_switch))
    }

    private fun devSettingsOn() = Companion.devSettingsOn(this)

    private fun adbOn() = Companion.adbOn(this)

    private fun hasSecureWrite() = Companion.hasSecureWrite(this)

    /** هل يوجد نشاط يستجيب لهذا الإجراء؟ */
    private fun resolves(action: String) = Companion.resolves(this, action)

    /**
     * The platform action comes first, then the vendor-prefixed action string, then explicit
     * component names.
     */
    private fun openDevSettings(): Boolean =
        openFirst(
            listOf(
                Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
                Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
            )
        ) || openAnyComponent(devComponents)

    /**
     * Initialised during construction, so the list is ready before any click reaches
     * openDevSettings.
     */
    private val devComponents = listOf(
        "com.android.settings" to
            "com.android.settings.Settings\$DevelopmentSettingsDashboardActivity",
        "com.android.settings" to "com.android.settings.DevelopmentSettings"
    )

    /**
     * Falls back from device info to the generic settings action, then to explicit device-info and
     * main-settings components, the latter including the TV settings app.
     */
    private fun openAbout(): Boolean =
        openFirst(
            listOf(
                Intent("android.settings.DEVICE_INFO_SETTINGS"),
                Intent("android.settings.SETTINGS")
            )
        ) || openAnyComponent(aboutComponents) || openAnyComponent(settingsComponents)

    private val aboutComponents = listOf(
        "com.android.settings" to "com.android.settings.Settings\$DeviceInfoSettingsActivity"
    )

    private val settingsComponents = listOf(
        "com.android.settings" to "com.android.settings.Settings",
        "com.android.tv.settings" to "com.android.tv.settings.MainSettings"
    )

    /**
     * أهداف احتياطية بأسماء مكوّنات صريحة؛ يُرجع true عند أول نشاط يُفتح.
     */
    private fun openAnyComponent(list: List<Pair<String, String>>): Boolean {
        // Any Throwable from startActivity, such as ActivityNotFoundException or a
        // SecurityException for a non-exported activity, moves on to the next pair.
        for ((pkg, cls) in list) {
            try {
                startActivity(Intent().setComponent(ComponentName(pkg, cls)))
                return true
            } catch (_: Throwable) {
            }
        }
        return false
    }

    /**
     * يفتح صفحة السماح بالتثبيت من مصادر مجهولة أو أقرب بديل لها، وإلا يعرض
     * أمر adb المطلوب.
     */
    private fun openInstallSettings() {
        // Order runs from this app's unknown-sources page (preselected by the package: URI) to the
        // general list, then this app's details page, then the settings root.
        val ok = openFirst(
            listOf(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
                Intent(Settings.ACTION_SETTINGS)
            )
        ) || openAnyComponent(
            listOf(
                "com.android.settings" to "com.android.settings.Settings\$ManageApplicationsActivity",
                "com.android.settings" to "com.android.settings.Settings"
            )
        )
        // When nothing opens, the guide shows the adb command text formatted with this package
        // name.
        if (!ok) guide(getString(R.string.dev_install_adb, packageName))
    }

    /**
     * يجرّب تشغيل الأهداف بالترتيب ويُرجع true عند أول نجاح، متجاهلاً أي استثناء.
     */
    private fun openFirst(intents: List<Intent>): Boolean {
        // startActivity throws synchronously when nothing matches, which lets the loop detect
        // failure without resolving first.
        for (i in intents) {
            try {
                startActivity(i)
                return true
            } catch (_: Throwable) {
            }
        }
        return false
    }

    private fun putGlobal(key: String, value: Int) {
        try {
            Settings.Global.putInt(contentResolver, key, value)
        } catch (_: Throwable) {
        }
    }

    /** يكتب إعداداً عاماً بالقيمة "1" بصلاحية مالك الجهاز. */
    private fun dpGlobal(dpm: DevicePolicyManager, admin: ComponentName, key: String) {
        try {
            dpm.setGlobalSetting(admin, key, "1")
        } catch (_: Throwable) {
        }
    }

    /**
     * Calls clearUserRestriction only when getUserRestrictions reports the key set for this admin;
     * exceptions are ignored.
     */
    private fun clearRestriction(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        key: String
    ) {
        try {
            if (dpm.getUserRestrictions(admin).getBoolean(key, false)) {
                dpm.clearUserRestriction(admin, key)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Rebuilds the status lines, guide, button visibility, adb command and device info from live
     * reads, so it can be called any number of times.
     */
    private fun render() {
        val dev = devSettingsOn()
        val adb = adbOn()
        // Each line is a mark, two spaces and a label; with dev on and adb off the first two lines
        // start with ✓ and ✗.
        val status = mark(dev) + "  " + getString(R.string.dev_state_dev) + "\n" +
            mark(adb) + "  " + getString(R.string.dev_state_adb) + "\n" +
            mark(canInstall()) + "  " + getString(R.string.dev_state_install) + "\n" +
            mark(hasSecureWrite()) + "  " + getString(R.string.dev_state_secure) + "\n"
        (findViewById<TextView>(R.id.tvDevState)).text = status

        // adb on with developer options off still gets the hidden-options hint, because only dev
        // decides between the last two branches.
        guide(
            when {
                dev && adb -> getString(R.string.dev_guide_done)
                dev -> getString(R.string.dev_guide_adb)
                else -> getString(R.string.dev_guide_hidden)
            }
        )

        // زر معلومات الجهاز قبل كشف خصائص المطوّر، وزر فتحها بعد ذلك
        (findViewById<Button>(R.id.btnDevAbout)).visibility = if (dev) View.GONE else View.VISIBLE
        (findViewById<Button>(R.id.btnDevOpen)).visibility = if (dev) View.VISIBLE else View.GONE
        (findViewById<TextView>(R.id.tvDevAdb)).text =
            getString(R.string.dev_adb_cmd, packageName)
        val line1 = Build.MANUFACTURER + " · " + Build.MODEL
        val line2 = Build.BOARD + " · " + Build.DEVICE
        val line3 = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
        (findViewById<TextView>(R.id.tvDevInfo)).text = "$line1\n$line2\n$line3"
    }

    private fun guide(text: String) {
        (findViewById<TextView>(R.id.tvDevGuide)).text = text
    }

    private fun mark(ok: Boolean) = if (ok) "✓" else "✗"

    /**
     * If canRequestPackageInstalls throws, the install line is shown as allowed.
     */
    private fun canInstall() =
        try {
            packageManager.canRequestPackageInstalls()
        } catch (_: Throwable) {
            true
        }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    companion object {
        /** هل خصائص المطوّر مفعّلة في الإعدادات العامة. */
        fun devSettingsOn(ctx: Context) = global(ctx, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1

        /** هل فُعّل adb. */
        fun adbOn(ctx: Context) = global(ctx, Settings.Global.ADB_ENABLED) == 1

        /** هل مُنح التطبيق إذن WRITE_SECURE_SETTINGS. */
        fun hasSecureWrite(ctx: Context) =
            try {
                ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED
            } catch (_: Throwable) {
                false
            }

        /**
         * Null Build fields become an empty string so callers can concatenate without null checks.
         */
        fun modelOf() = Build.MODEL ?: ""

        fun brandOf() = Build.MANUFACTURER ?: ""

        fun boardOf() = Build.BOARD ?: ""

        fun deviceOf() = Build.DEVICE ?: ""

        /** هل يوجد نشاط يستجيب لهذا الإجراء؟ */
        fun resolves(ctx: Context, action: String) =
            try {
                // MATCH_DEFAULT_ONLY limits matches to activities that accept an implicit start
                // with CATEGORY_DEFAULT, as startActivity does; any exception counts as
                // unresolved.
                ctx.packageManager.resolveActivity(Intent(action), PackageManager.MATCH_DEFAULT_ONLY) != null
            } catch (_: Throwable) {
                false
            }

        /**
         * A missing key reads as 0 via the default argument, and any exception also gives 0, so
         * devSettingsOn and adbOn return false instead of throwing.
         */
        private fun global(ctx: Context, key: String): Int =
            try {
                Settings.Global.getInt(ctx.contentResolver, key, 0)
            } catch (_: Throwable) {
                0
            }
    }
}
