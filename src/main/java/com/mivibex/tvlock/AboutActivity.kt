/*
 * Shows a support screen whose buttons open a chat link or a site link through an ACTION_VIEW
 * intent, switch the saved interface language, or close the screen. Every base context is wrapped
 * by Lang before creation, so text and layout direction follow the saved language. Picking a
 * different language saves it and recreates the activity, and tintLang then highlights the active
 * choice. The screen calls LockState.panelEnter in onResume and LockState.panelExit in onStop.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/**
 * About / Support — معلومات عن الصانع + أزرار:
 *  - زر واتساب: يفتح wa.me، وعند فشل الفتح يعرض الرقم على الشاشة.
 *  - زر الموقع: يفتح الموقع، وعند فشل الفتح يعرض الرابط على الشاشة.
 *  - مبدّل اللغة (عربي/إنجليزي) ورقم الإصدار.
 */
class AboutActivity : Activity() {

    companion object {
        const val WHATSAPP = "15550001234"
        const val WHATSAPP_PRETTY = "+1 555 000 1234"
        const val WHATSAPP_URL = "https://wa.me/15550001234"
        const val SITE_URL = "https://maker-site.example/"
    }

    override fun attachBaseContext(newBase: Context) {
        // تطبيق لغة المستخدم على هيكل الصفحة (RTL/LTR) قبل الإنشاء.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onResume() { super.onResume(); LockState.panelEnter() }
    override fun onStop() { LockState.panelExit(); super.onStop() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<Button>(R.id.btnWhatsapp).setOnClickListener {
            // If the link cannot be opened, the toast shows the spaced, readable form of the
            // number rather than the digits-only form used in the link.
            open(WHATSAPP_URL, getString(R.string.about_whatsapp), WHATSAPP_PRETTY)
        }
        findViewById<Button>(R.id.btnSite).setOnClickListener {
            open(SITE_URL, getString(R.string.about_site), SITE_URL)
        }
        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }

        // مبدّل اللغة: يحفظ الاختيار ثم recreate() ليأخذ الواجهة الاتجاه الجديد فوراً.
        findViewById<Button>(R.id.btnLangAr).setOnClickListener { setLang("ar") }
        findViewById<Button>(R.id.btnLangEn).setOnClickListener { setLang("en") }
        tintLang()

        findViewById<TextView>(R.id.tvAboutVersion).apply {
            text = getString(R.string.about_version, versionName()); gravity = Gravity.START
        }
    }

    private fun setLang(tag: String) {
        // Tapping the language that is already saved returns here, so there is no toast and no
        // recreate.
        if (Lang.saved(this) == tag) return
        Lang.save(this, tag)
        Toast.makeText(this, getString(R.string.lang_set), Toast.LENGTH_SHORT).show()
        recreate()   // إعادة بناء الشاشة بالعربية/الإنجليزية (واتجاهها)
    }

    private fun tintLang() {
        // The button whose tag matches the current language is drawn at full opacity in bold, and
        // the other at 0.55 alpha in normal weight.
        val cur = Lang.current(this)
        for ((id, tag) in listOf(R.id.btnLangAr to "ar", R.id.btnLangEn to "en")) {
            val b = findViewById<Button>(id)
            b.alpha = if (cur == tag) 1f else 0.55f
            b.setTypeface(b.typeface, if (cur == tag) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Falls back to "1.0" both when versionName is null and when the package lookup throws.
     */
    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
    } catch (t: Throwable) { "1.0" }

    /** يفتح رابطاً بأمان. إن فشل (مثلاً لا يوجد متصفح) يُظهر المعلومة على الشاشة. */
    private fun open(url: String, title: String, fallback: String) {
        // Any Throwable from startActivity, for example when no app can handle the intent, is
        // caught and shown as a long toast of the form "title: fallback".
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (t: Throwable) {
            Toast.makeText(this, "$title: $fallback", Toast.LENGTH_LONG).show()
        }
    }
}
