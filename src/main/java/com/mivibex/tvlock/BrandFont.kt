package com.mivibex.tvlock

import android.content.Context
import android.graphics.Typeface

/**
 * خط الهوية البصرية — IBM Plex Mono من ملفات الأصول (fonts/)،
 * مع بديل Monospace إن تعذّر تحميل الملف لأي سبب.
 */
object BrandFont {
    private const val REGULAR = "fonts/IBMPlexMono-Regular.ttf"
    private const val SEMIBOLD = "fonts/IBMPlexMono-SemiBold.ttf"
    private const val BOLD = "fonts/IBMPlexMono-Bold.ttf"

    @Volatile private var regular: Typeface? = null
    @Volatile private var semibold: Typeface? = null
    @Volatile private var bold: Typeface? = null

    fun mono(context: Context, weight: Int = 400): Typeface {
        // Any weight other than 600 or 700, such as 500, shares the regular slot.
        val cached = when (weight) {
            700 -> bold
            600 -> semibold
            else -> regular
        }
        // Without a lock, concurrent first calls may each load a Typeface; the last assignment is
        // kept.
        if (cached != null) return cached
        val f = runCatching {
            val path = when (weight) {
                700 -> BOLD
                600 -> SEMIBOLD
                else -> REGULAR
            }
            Typeface.createFromAsset(context.assets, path)
        }.getOrNull() ?: Typeface.MONOSPACE
        when (weight) {
            700 -> bold = f
            600 -> semibold = f
            else -> regular = f
        }
        return f
    }

    // حروف الأسهم تُرسم بخط Monospace الخاص بالنظام.
    fun arrows(): Typeface = Typeface.MONOSPACE
}
