package com.mivibex.tvlock

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object Lang {
    private const val PREFS = "tvlock"
    const val KEY = "uiLang"

    /** الوسم المحفوظ للغة الواجهة (فارغ = تابع لغة النظام) */
    fun saved(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun save(ctx: Context, tag: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }

    /** اللغة الفعلية (لغة النظام إن كان المحفوظ فارغاً) */
    fun current(ctx: Context): String {
        val s = saved(ctx)
        // A blank saved tag follows the first system locale's language.
        if (s.isNotBlank()) return s
        return ctx.resources.configuration.locales.get(0).language
    }

    /** يُغلّف الـ Context بإعداد اللغة المحفوظة إن وُجدت */
    fun wrap(base: Context): Context {
        val tag = saved(base)
        if (tag.isBlank()) return base
        val locale = Locale.forLanguageTag(tag)
        // setDefault changes the process-wide default locale, not just this context.
        Locale.setDefault(locale)
        val conf = Configuration(base.resources.configuration)
        conf.setLocale(locale)
        // Returns a new context; with a blank tag the base context is returned unchanged.
        return base.createConfigurationContext(conf)
    }
}
