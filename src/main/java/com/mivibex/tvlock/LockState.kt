package com.mivibex.tvlock

/**
 * عدد شاشات المالك المفتوحة (اللوحة، الجدولة، المطوّر، حول): ما دامت إحداها مفتوحة
 * يترك الحارس شاشة القفل جانباً.
 */
object LockState {
    @Volatile private var open = 0

    @Synchronized fun panelEnter() { open++ }

    @Synchronized fun panelExit() { open = (open - 1).coerceAtLeast(0) }

    val panelOpen: Boolean get() = open > 0
}
