package com.mivibex.tvlock

import android.app.Activity
import android.view.ViewGroup

/** يربط خلفيّة الأكواد بالشاشات. */
object BrandUi {

    /** يُضيف خلفية الأكواد أسفل محتوى الشاشة، ويعيد null إن لم يوجد جذر. */
    fun attach(activity: Activity, root: ViewGroup?, prefs: Prefs): CodeBackdropView? {
        root ?: return null
        val backdrop = CodeBackdropView(activity).apply { themeIndex = prefs.backdropTheme }
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 puts the backdrop behind every existing child of root.
        root.addView(backdrop, 0, lp)
        return backdrop
    }
}
