/*
 * Holds the shared color palette, text tokens and theme labels, plus helpers that choose colors by
 * index. wordColorAt colors WORD in two parts, and colorAt cycles through GLOW for any index,
 * including negative ones.
 */
package com.mivibex.tvlock

import kotlin.ranges.coerceIn
import kotlin.text.indexOf

object Brand {
    // نظام الألوان الرسمي
    val GROUND = 0xFF04070C.toInt()
    val SURFACE = 0xFF0B121A.toInt()
    val DEEP = 0xFF060A11.toInt()
    val ACCENT = 0xFF00E5FF.toInt()
    val HUB = 0xFF00B8CC.toInt()       // لون كلمة Hub
    val BLUE = 0xFF2D7DFF.toInt()
    val VIOLET = 0xFF7C4DFF.toInt()
    val BRIGHT = 0xFF5FE0FF.toInt()
    val INK = 0xFFEAF7FD.toInt()
    val MUTED = 0xFF9FB6C4.toInt()

    // وهج الحروف: سماوي -> أزرق -> بنفسجي -> ساطع -> يعود للسماوي
    val GLOW = intArrayOf(ACCENT, BLUE, VIOLET, BRIGHT, ACCENT)

    val TOKENS = arrayOf(
        "</>", "{ }", "( )", "[ ]", "=>", "::", "&&", "||", "!=", "<=",
        ">=", "++", "--", "->", "< >", "##", ";;", "??", "!!", "| |",
        ";", "#", "@", "$", "*", "&", "%", "~", "^", "..",
        "js", "ts", "py", "go", "rs", "php", "vue", "css", "fn", "if",
        "or", "in", "of", "do", "new", "let", "var", "+=", "-=", "*=",
        "/=", "===", "<<", ">>", "0x", "0b", "∞", "π", "λ", "{",
        "}", "?>", "run", "async", "await", "null", "true", "123", "5.0", "()",
        "[]", "{}"
    )

    // الشعار: { </> }
    val LOGO_FINAL = arrayOf("{", "</>", "}")

    val WORD = "Codifica Hub"
    /**
     * "Codifica Hub" gives 9, so characters from index 9 onward use HUB.
     */
    val HUB_AT = WORD.indexOf("Hub")

    fun wordColorAt(i: Int): Int = if (i >= HUB_AT) HUB else INK

    fun colorAt(i: Int): Int {
        val n = GLOW.size
        // The double modulo keeps negative indices in range: i = -1 with n = 5 gives (-1 + 5) % 5
        // = 4.
        return GLOW[((i % n) + n) % n]
    }

    /**
     * This replaces the top byte with a clamped alpha: a = 300 becomes 255, and a = 128 on ACCENT
     * gives 0x8000E5FF.
     */
    fun alpha(color: Int, a: Int): Int = (color and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24)

    val THEMES = arrayOf(
        "أكواد متساقطة", "شبكة منجرفة", "نوافذ عائمة", "هالة الهوية",
        "سطر يُكتب", "عقد متصلة", "خلفية الموقع"
    )
}
