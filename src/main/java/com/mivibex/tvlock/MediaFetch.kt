/*
 * Downloads a URL into the images directory when kind is "image" and into the videos directory for
 * any other kind, then returns whether the file was saved. The body is streamed into a temporary
 * file in the same directory and then moved to a cleaned-up final name, so a partial body never
 * takes that name.
 */
package com.mivibex.tvlock

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * تنزيل الوسائط من رابط وحفظها في المجلد المحلّيّ المناسب لنوعها.
 */
object MediaFetch {

    private const val TAG = "TvLockMedia"

    private const val CONNECT_MS = 10_000
    private const val READ_MS = 120_000

    /**
     * نزّل [url] واحفظه باسم [name] ضمن النوع [kind] (image|video).
     * يُعيد true عند النجاح. يكتب لملفّ مؤقّت ثمّ يُعيد التسمية
     * لتفادي ملفّ تالف عند انقطاع التنزيل.
     */
    fun saveFrom(context: Context, url: String, name: String, kind: String): Boolean {
        if (url.isBlank()) return false
        val dir = if (kind == "image") MediaDirs.imagesDir(context)
        else MediaDirs.videosDir(context)
        if (!dir.isDirectory && !dir.mkdirs()) {
            Log.w(TAG, "تعذّر إنشاء المجلد ${dir.absolutePath}")
            return false
        }
        // Reserved characters become "_", and only the last 80 characters are kept, so "a/b:c.mp4"
        // becomes "a_b_c.mp4"; a blank result falls back to a timestamped name.
        val safe = name.replace(Regex("[/\\\\:*?\"<>|]"), "_").trim().takeLast(80)
            .takeIf { it.isNotBlank() } ?: "media-${System.currentTimeMillis()}"
        val dest = File(dir, safe)
        val tmp = File(dir, ".incoming")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                useCaches = false
                setRequestProperty("Accept", "*/*")
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "الخادم ردّ $code")
                return false
            }
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
            }
            if (dest.exists()) dest.delete()
            // If the rename fails, the temporary file is copied over the destination and then
            // deleted.
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
            Log.i(TAG, "حُفظ ${dest.name} (${dest.length()} بايت)")
            return true
        } catch (t: Throwable) {
            Log.w(TAG, "تعذّر تنزيل الوسائط", t)
            // Removes any partial temporary file left by the failed download.
            runCatching { tmp.delete() }
            return false
        } finally {
            runCatching { conn?.disconnect() }
        }
    }
}
