package com.mivibex.tvlock

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager

/**
 * درع بلا إذن الرسم: ما دام الجهاز مقفلًا ولا شاشة مالك مفتوحة، أي نافذة لحزمة أخرى
 * تتقدّم تُعيد شاشة القفل. لوحة المفاتيح مستثناة (تظهر فوق حقل كلمة الطوارئ).
 */
class TvAccessService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName || isKeyboard(pkg)) return
        if (!Prefs(this).locked || LockState.panelOpen) return
        LockActivity.launch(this)
    }

    private fun isKeyboard(pkg: String): Boolean = runCatching {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).inputMethodList.any { it.packageName == pkg }
    }.getOrDefault(false)

    override fun onInterrupt() {}

    companion object {
        /** هل فعّل المستخدم الخدمة في إعدادات إمكانية الوصول؟ */
        fun enabled(ctx: Context): Boolean {
            val mine = ComponentName(ctx, TvAccessService::class.java)
            val list = Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return list.split(':').any { ComponentName.unflattenFromString(it.trim()) == mine }
        }
    }
}
