package com.mivibex.tvlock

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityEvent

// STUB: filled in by the lock-screen work (issue 4).
class TvAccessService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        fun enabled(ctx: Context): Boolean = false
    }
}
