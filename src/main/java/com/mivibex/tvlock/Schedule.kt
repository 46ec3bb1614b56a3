/*
 * Builds, parses and matches schedule lines of the form "HH:MM-HH:MM|days|path", or windows with
 * no path. Every public method re-reads the whole text on each call, line by line, and skips lines
 * whose times do not parse. A window whose start is after its end runs past midnight. The part
 * after midnight is checked against the previous day's day set. An empty or missing day list
 * counts as all seven days.
 */
package com.mivibex.tvlock

import java.util.Calendar

/**
 * صيغة جدولة الإعلانات — سطر واحد لكل نافذة زمنية:
 *   HH:MM-HH:MM|أرقام الأيام|مسار الملف
 *
 * • النافذة قد تعبر منتصف الليل (مثل 22:00-06:00).
 * • أرقام الأيام: 1=الإثنين … 7=الأحد. فارغة = كل الأيام.
 *
 * مثال:  09:00-13:00|12345|1/ad1.mp4
 *        22:00-06:00|56|/storage/emulated/0/Movies/late.mp4
 */
object Schedule {

    private val DAY_AR = arrayOf(
        "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد"
    )

    /**
     * يُنشئ السطر من الحقول الأربعة، أو null إن كان أحد الوقتين غير صالح أو المسار فارغاً.
     * فارغة الأيام = كل الأيام.
     */
    fun format(from: String, to: String, days: String, url: String): String? {
        // minutes() accepts only "H:M" with hour 0..23 and minute 0..59, so "24:00" or "9" makes
        // the whole line null.
        val a = minutes(from) ?: return null
        val b = minutes(to) ?: return null
        if (url.isBlank()) return null
        // Characters other than 1..7 are dropped, but duplicates are kept, for example "1195"
        // becomes "115".
        val d = days.filter { it in '1'..'7' }
        // An empty day list is written out as "1234567", so stored lines always name their days
        // explicitly.
        val dPart = if (d.isEmpty()) "1234567" else d
        // pad() zero-fills both fields, for example 545 minutes becomes "09:05".
        return "${pad(a)}-${pad(b)}|$dPart|${url.trim()}"
    }

    /** نافذة بلا مسار. */
    fun formatWindow(from: String, to: String, days: String): String? {
        val a = minutes(from) ?: return null
        val b = minutes(to) ?: return null
        val d = days.filter { it in '1'..'7' }
        return "${pad(a)}-${pad(b)}|" + (if (d.isEmpty()) "1234567" else d)
    }

    /** مسارات الإعلانات المطابقة لوقت معيّن (أياماً + ساعات). */
    fun activeUrls(store: String, now: Calendar): List<String> =
        store.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && "|" in it }
            .mapNotNull { line ->
                val p = line.split("|")
                // Lines with no path part, such as window-only lines, never produce a URL.
                if (p.size < 3) return@mapNotNull null
                val from = minutes(p[0].substringBefore("-")) ?: return@mapNotNull null
                // If there is no "-", the default "" fails to parse, so the line is skipped rather
                // than read as a zero-length window.
                val to = minutes(p[0].substringAfter("-", "")) ?: return@mapNotNull null
                val days = p[1].filter { it in '1'..'7' }.map { it - '0' }.toSet()
                // The path may itself contain "|", so everything after the day field is joined
                // back together.
                val url = p.drop(2).joinToString("|").trim()
                if (url.isEmpty()) null
                else if (within(from, to, days.ifEmpty { (1..7).toSet() }, now)) url else null
            }.toList()

    /** هل يطابق الوقت أي نافذة؟ */
    fun matchesAny(windows: String, now: Calendar): Boolean =
        windows.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.any { line ->
            val from = minutes(line.split("|")[0].substringBefore("-")) ?: return@any false
            val to = minutes(line.split("|")[0].substringAfter("-", "")) ?: return@any false
            // Unlike activeUrls, a line with no "|" at all is still tested, and counts for every
            // day.
            val days = if (line.split("|").size > 1)
                line.split("|")[1].filter { it in '1'..'7' }.map { it - '0' }.toSet() else emptySet()
            within(from, to, days.ifEmpty { (1..7).toSet() }, now)
        }

    /** أبعد وقت انتهاء بين النوافذ المطابقة الآن (ms)، أو null إن لم يطابق شيء. */
    fun currentWindowEnd(windows: String, now: Calendar): Long? {
        // This is in whole minutes since midnight. At 23:30:45, a 22:00-06:00 window matched today
        // gives remMin = 1440 - 1410 + 360 = 390, so the end is 390 minutes after now.
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val today = isoDay(now)
        val yesterday = if (today == 1) 7 else today - 1
        var best: Long? = null
        for (line in windows.lineSequence()) {
            val l = line.trim()
            if (l.isEmpty()) continue
            val p = l.split("|")
            val from = minutes(p[0].substringBefore("-")) ?: continue
            val to = minutes(p[0].substringAfter("-", "")) ?: continue
            val days = if (p.size > 1) p[1].filter { it in '1'..'7' }.map { it - '0' }.toSet()
            else emptySet()
            val eff = days.ifEmpty { (1..7).toSet() }
            // This mirrors within(), but returns the minutes remaining instead of a yes/no answer.
            val remMin = when {
                from <= to -> if (today in eff && nowMin in from until to) to - nowMin else null
                else -> when {
                    // The early-morning part of an overnight window belongs to the day on which it
                    // started.
                    nowMin < to && yesterday in eff -> to - nowMin
                    nowMin >= from && today in eff -> 1440 - nowMin + to
                    else -> null
                }
            } ?: continue
            val end = now.timeInMillis + remMin * 60_000L
            // When matching windows overlap, the latest end time wins.
            if (best == null || end > best) best = end
        }
        return best
    }

    /** تمثيل مقروء للأيام: «كل الأيام» أو «X، Y، Z». */
    fun daysText(days: String): String {
        // Sorting and de-duplicating means "7711" reads as Monday then Sunday.
        val nums = days.filter { it in '1'..'7' }.map { it - '0' }.distinct().sorted()
        // All seven days is shown the same way as an empty list.
        if (nums.isEmpty() || nums.size == 7) return "كل الأيام"
        return nums.joinToString("، ") { DAY_AR[it - 1] }
    }

    /** صياغة بشرية لنافذة إعلان: «22:00 – 06:00   ·   كل الأيام». */
    fun describeWindow(line: String): String {
        val p = line.trim().split("|")
        val time = (p.getOrNull(0)?.trim()?.replace("-", " – ")) ?: line.trim()
        return "$time   ·   ${daysText(p.getOrNull(1).orEmpty())}"
    }

    /**
     * صياغة بشرية لمقطع إعلان: الوقت والأيام، ثم المسار في سطر ثانٍ،
     * مختصراً إلى 49 حرفاً مع «…» إن تجاوز 52 حرفاً.
     */
    fun describeClip(line: String): String {
        val p = line.trim().split("|")
        val time = (p.getOrNull(0)?.trim()?.replace("-", " – ")) ?: line.trim()
        val url = p.drop(2).joinToString("|").trim()
        // Paths longer than 52 characters are shown as their first 49 characters plus "…".
        val short = if (url.length > 52) url.take(49) + "…" else url
        return "$time   ·   ${daysText(p.getOrNull(1).orEmpty())}\n$short"
    }

    private fun within(from: Int, to: Int, days: Set<Int>, now: Calendar): Boolean {
        val m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val today = isoDay(now)
        val yesterday = if (today == 1) 7 else today - 1
        // Example: for 22:00-06:00 with days "5", Friday at 23:00 matches through today, and
        // Saturday at 05:00 matches because yesterday is 5.
        return if (from <= to) today in days && m in from until to
        else (today in days && m >= from) || (yesterday in days && m < to)
    }

    /** 1=الإثنين … 7=الأحد. */
    private fun isoDay(now: Calendar): Int {
        val dow = now.get(Calendar.DAY_OF_WEEK)
        // Calendar numbers Sunday as 1 and Monday as 2, so this shifts the week to Monday=1 …
        // Sunday=7.
        return if (dow == Calendar.SUNDAY) 7 else dow - 1
    }

    private fun minutes(t: String): Int? {
        val parts = t.trim().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * The hour is zero-filled to two digits, and so is the minute.
     */
    private fun pad(min: Int) = "${min / 60}".let { if (it.length == 1) "0$it" else it } +
            ":" + "${min % 60}".let { if (it.length == 1) "0$it" else it }
}
