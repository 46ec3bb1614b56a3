/*
 * Gathers video links from several sources through YouTubeLocal and merges them into one ordered
 * list with a single status line; search and shortLabel delegate to the same helper.
 */
package com.mivibex.tvlock

import android.util.Log

/** جلب روابط مقاطع يوتيوب من المصادر المحددة. */
object YouTube {
    private const val TAG = "TvLockYouTube"

    data class Result(val urls: List<String>, val summary: String)

    /** يقرأ مصادر يوتيوب ويُرجع الروابط بلا تكرار مع ملخّص تشخيصي واحد. */
    fun resolve(base: String, sources: List<String>): Result {
        if (sources.isEmpty()) return Result(emptyList(), "")
        /**
         * LinkedHashSet drops repeats across sources while keeping first-seen order.
         */
        val collected = LinkedHashSet<String>()
        var failed = 0
        sources.forEach { source ->
            runCatching {
                val urls = YouTubeLocal.videosOf(source, 60)
                // A source that yields no links counts as failed, the same as one that throws.
                if (urls.isEmpty()) failed++
                collected.addAll(urls)
            }.onFailure {
                failed++
                Log.w(TAG, "تعذّر قراءة المصدر: $source", it)
            }
        }
        val summary = when {
            sources.isEmpty() -> ""
            // Otherwise, three sources with one failure and ten distinct links give "مصادر 3 ·
            // مقاطع 10 · تعذّر 1".
            failed == sources.size -> "تعذّر قراءة أي مصدر — تحقّق من الرابط أو الشبكة"
            else -> "مصادر ${sources.size} · مقاطع ${collected.size}" +
                if (failed > 0) " · تعذّر $failed" else ""
        }
        return Result(collected.toList(), summary)
    }

    fun search(query: String, limit: Int = 24): List<YouTubeLocal.Entry> =
        YouTubeLocal.search(query, limit)

    fun shortLabel(url: String): String {
        return YouTubeLocal.videoIdOf(url)?.let { "يوتيوب · $it" } ?: url
    }
}
