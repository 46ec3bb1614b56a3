/*
 * Turns remote keypresses into unlock decisions: callers map a key code with digitOf or arrowOf,
 * pass the token and the current time to onDigit or onArrow, and act on the Result. Digits and
 * arrows keep separate buffers and timestamps, and judge checks each buffer against the user and
 * admin codes of its own kind.
 */
package com.mivibex.tvlock

import android.view.KeyEvent

/**
 * Matches keypresses against the configured unlock and admin codes.
 *
 * يدعم نمطين متوازيين: أرقام وأسهم/مركزي. لكل نمط مخزن إدخال خاص يُصفَّر إذا مرّ
 * أكثر من [timeoutMs] منذ آخر ضغطة، أو إذا انحرف الإدخال عن بداية أي من الرمزين.
 */
class UnlockEngine(
    userCode: String,
    adminCode: String,
    arrowCode: String,
    adminArrows: String,
    var timeoutMs: Long,
) {

    enum class Result { IGNORED, PROGRESS, WRONG, UNLOCK, ADMIN }

    /**
     * Non-digit characters are dropped, so a blank or non-numeric code becomes empty and judge
     * then treats that code as not set.
     */
    private val userDigits = sanitizeDigits(userCode)
    private val adminDigits = sanitizeDigits(adminCode)
    private val userArrows = cleanArrows(arrowCode)

    /** تسلسل الأسهم الذي يفتح إعدادات المسؤول. */
    private val adminArrowSeq = cleanArrows(adminArrows)

    private val digits = StringBuilder()
    private val arrows = StringBuilder()
    private var lastDigitAt = 0L
    private var lastArrowAt = 0L

    /** Length of the user's arrow code, or of the digit code if no arrow code is set. */
    val expectedLength: Int
        get() = when {
            userArrows.isNotEmpty() -> userArrows.length
            userDigits.isNotEmpty() -> userDigits.length
            else -> 0
        }

    fun onDigit(digit: Char, nowMs: Long): Result {
        if (digit !in '0'..'9') return Result.IGNORED
        // An empty buffer or a gap longer than timeoutMs starts a fresh attempt; with timeoutMs
        // 3000, a press at 4500 after one at 1000 is 3500 apart, so the earlier digits are
        // dropped.
        if (digits.isEmpty() || (nowMs - lastDigitAt) > timeoutMs) digits.setLength(0)
        lastDigitAt = nowMs
        digits.append(digit)
        return judge(digits, userDigits, adminDigits)
    }

    /** Feed an arrow (U/D/L/R) or OK/CENTER (C) token. */
    fun onArrow(token: Char, nowMs: Long): Result {
        val t = token.uppercaseChar()
        if (t !in ARROW_ALPHABET) return Result.IGNORED
        if (arrows.isEmpty() || (nowMs - lastArrowAt) > timeoutMs) arrows.setLength(0)
        lastArrowAt = nowMs
        arrows.append(t)
        return judge(arrows, userArrows, adminArrowSeq)
    }

    /**
     * judge calls this after any full match, so a completed code also discards pending input of
     * the other kind.
     */
    fun reset() { digits.setLength(0); arrows.setLength(0); lastDigitAt = 0; lastArrowAt = 0 }

    val hasPendingInput: Boolean get() = arrows.isNotEmpty() || digits.isNotEmpty()

    /** مقدار الإدخال الحالي (عدد الرموز المدخلة) لعرضه في مؤشر التقدّم. */
    val progress: Int get() = if (lastArrowAt > lastDigitAt) arrows.length else digits.length

    private fun judge(buf: StringBuilder, user: String, master: String): Result {
        // With neither code set for this input kind, the key has already been appended, but judge
        // reports IGNORED and never clears the buffer.
        if (user.isEmpty() && master.isEmpty()) return Result.IGNORED
        val s = buf.toString()
        // رمز المسؤول يُفحص أولاً
        if (master.isNotEmpty() && s == master) { reset(); return Result.ADMIN }
        if (user.isNotEmpty() && s == user) { reset(); return Result.UNLOCK }
        // A partial match of either code keeps the buffer; with user code "1234", input "12" gives
        // PROGRESS.
        if (((user.isNotEmpty() && user.startsWith(s)) || (master.isNotEmpty() && master.startsWith(s)))) {
            return Result.PROGRESS
        }
        // Any other input clears only this buffer, so "15" against "1234" yields WRONG and the
        // next key starts a new attempt.
        buf.setLength(0)
        return Result.WRONG
    }

    companion object {
        const val ARROW_ALPHABET = "UDLRC"

        const val MIN_ARROW_LENGTH = 4

        /**
         * Uppercases first so lowercase tokens count, then drops every character outside UDLRC.
         */
        fun cleanArrows(code: String): String =
            code.uppercase().filter { it in ARROW_ALPHABET }

        /** كود السهم مقروءاً برموز مفهومة: ↓ ↓ → OK ... */
        fun pretty(seq: String): String = cleanArrows(seq).map {
            when (it) { 'U' -> "↑"; 'D' -> "↓"; 'L' -> "←"; 'R' -> "→"; else -> "OK" }
        }.joinToString(" ")

        /**
         * نفس [pretty] لكن محاط بعلامتي اتجاه صفريتي العرض (LRE ... PDF) لتثبيت
         * ترتيب العناصر يسار→يمين عند عرض السهام داخل نص عربي في نفس السطر،
         * وإلا فإن خوارزمية الاتجاه الثنائي قد تعكس ترتيبها بصرياً.
         */
        fun prettyLtr(seq: String): String = "\u202A" + pretty(seq) + "\u202C"

        /**
         * هل يتداخل رمزان (أحدهما بادئة للآخر)؟
         */
        fun overlapping(a: String, b: String): Boolean {
            val x = cleanArrows(a); val y = cleanArrows(b)
            // A code that is empty after cleaning never counts as overlapping.
            if (x.isEmpty() || y.isEmpty()) return false
            // Overlap matters because judge reports the shorter code as a full match as soon as it
            // is typed, e.g. "UD" before "UDLR" can ever be finished.
            return x.startsWith(y) || y.startsWith(x)
        }

        /** Map a KeyEvent to a digit, or null if it isn't a number key. */
        fun digitOf(keyCode: Int): Char? {
            // Android key-code constants are contiguous: KEYCODE_0=7 ... KEYCODE_9=16
            if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                // The offset from KEYCODE_0 becomes the character; KEYCODE_5 gives 12 - 7 = 5, so
                // '5'.
                return ('0' + (keyCode - KeyEvent.KEYCODE_0))
            }
            // NUMPAD_0=144 ... NUMPAD_9=153
            val numpadOffset = keyCode - KeyEvent.KEYCODE_NUMPAD_0
            if (numpadOffset in 0..9) return ('0' + numpadOffset)

            // Fallback: استخراج الرقم من اسم الزر لأزرار غير موجودة في النطاقين أعلاه.
            return runCatching {
                val name = KeyEvent.keyCodeToString(keyCode)
                // الاسم بصيغة "..._6" — يجب أن يكون ما بعد آخر "_" رقماً واحداً.
                val under = name.lastIndexOf('_')
                // Rejects names with no underscore, one only at the start, or one at the very end.
                if (under <= 0 || under == name.length - 1) return@runCatching null
                val tail = name.substring(under + 1)
                if (tail.length != 1 || tail[0] !in '0'..'9') return@runCatching null
                // يُقبل فقط إن كانت البادئة KEYCODE أو تنتهي بـ NUMPAD.
                val prefix = name.substring(0, under)
                // Anything else, including an exception from keyCodeToString, ends as null through
                // getOrNull.
                if (prefix == "KEYCODE" || prefix.endsWith("NUMPAD")) tail[0] else null
            }.getOrNull()
        }

        /** Map directional / center keys to an arrow token, or null. */
        fun arrowOf(keyCode: Int): Char? = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> 'U'
            KeyEvent.KEYCODE_DPAD_DOWN -> 'D'
            KeyEvent.KEYCODE_DPAD_LEFT -> 'L'
            KeyEvent.KEYCODE_DPAD_RIGHT -> 'R'
            // Center, Enter and numpad Enter all become the same OK token.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> 'C'
            else -> null
        }

        /** هل الزر أحد أزرار الطاقة/السكون/الإيقاظ الخاصة بالنظام؟ */
        fun isSystemPowerKey(keyCode: Int): Boolean = when (keyCode) {
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_SLEEP,
            KeyEvent.KEYCODE_WAKEUP -> true
            else -> false
        }

        private fun sanitizeDigits(code: String): String = code.filter { it in '0'..'9' }
    }
}
