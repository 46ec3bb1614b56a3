package com.mivibex.tvlock

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * يبدّل أيقونة التطبيق واسمه بتفعيل أحد الأسماء البديلة (activity-alias) في كل
 * مجموعة وتعطيل البقية: مجموعة رئيسية ومجموعة للقفل الفوري.
 */
object IconSwitcher {

    val MAIN = listOf(
        "IconMainLockRing",
        "IconMainLockPadlock", "IconMainHideGallery", "IconMainHideWeather"
    )
    val NOW = listOf(
        "IconNowLockBolt", "IconNowLockPadlock",
        "IconNowHideFiles", "IconNowHideTools"
    )
    /**
     * هل أُطلق التطبيق عبر أحد أسماء القفل الفوري؟ يُقارَن بنهاية اسم الصنف.
     */
    fun isInstantLock(context: android.content.Context, intent: android.content.Intent?): Boolean {
        val cls = intent?.component?.className ?: return false
        // Matched by suffix because alias classes are named packageName.alias, as component builds
        // them.
        return NOW.any { cls.endsWith(it) }
    }

    fun currentMain(context: Context): Int = currentIndex(context, MAIN)
    fun currentNow(context: Context): Int = currentIndex(context, NOW)

    private fun currentIndex(context: Context, group: List<String>): Int {
        val pm = context.packageManager
        // المفعَّل صراحة يُعدّ، والمعطَّل صراحة لا؛ أما الحالة الافتراضية فتُقرأ من
        // البيان، وعند فشل القراءة يُعدّ غير مفعَّل. -1 إن لم يُفعَّل أي منها.
        group.forEachIndexed { i, a ->
            val cn = component(context, a)
            // An explicit enabled or disabled state wins. The default state falls back to the
            // manifest flag.
            val enabled = when (pm.getComponentEnabledSetting(cn)) {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                else -> runCatching { pm.getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS).enabled }.getOrDefault(false)
            }
            // The first enabled alias in list order is returned.
            if (enabled) return i
        }
        return -1
    }

    /**
     * Maps -1 (none enabled) to 0, the first MAIN alias.
     */
    fun currentMainSafe(context: Context): Int = currentMain(context).coerceAtLeast(0)

    fun currentNowSafe(context: Context): Int {
        return currentNow(context)
    }

    fun apply(context: Context, mainIndex: Int, nowIndex: Int) {
        setGroup(context, MAIN, mainIndex)
        setGroup(context, NOW, nowIndex)
    }

    /** هل جميع أسماء القفل الفوري معطّلة صراحة؟ */
    fun noInstantLock(context: Context): Boolean {
        val pm = context.packageManager
        // Aliases in the default state do not count as disabled here, unlike in currentIndex.
        return NOW.all {
            pm.getComponentEnabledSetting(component(context, it)) ==
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
    }

    /**
     * A keep index outside the list, such as -1, disables every alias in the group.
     */
    private fun setGroup(context: Context, group: List<String>, keep: Int) {
        val pm = context.packageManager
        group.forEachIndexed { i, a ->
            val state = if (i == keep) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            runCatching {
                // DONT_KILL_APP keeps the process alive while aliases switch. A failure on one
                // alias is ignored and the loop continues.
                pm.setComponentEnabledSetting(component(context, a), state,
                    PackageManager.DONT_KILL_APP)
            }
        }
    }

    /**
     * Each alias must be declared under the app's own package name.
     */
    private fun component(context: Context, alias: String) =
        ComponentName(context.packageName, "${context.packageName}.$alias")
}
