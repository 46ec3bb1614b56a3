/*
 * Plays a stream into a TextureView's surface with one MediaPlayer, or with a second MediaPlayer
 * for a separate audio track. open builds the surface and the players and sets waiting to their
 * count. Each prepared callback decrements waiting, and the last one calls begin, which applies
 * the mute volume, starts playback unless paused, and reports onStarted. Errors go through fail,
 * which posts onFailed to the main thread at most once. release frees everything and silences any
 * later callbacks.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView

/**
 * مشغّل بثّ على MediaPlayer يرسم على سطح TextureView. playMerged يشغّل الصورة ومشغّلًا ثانيًا للصوت
 * معًا بعد جاهزية الاثنين. بيان DASH لا يشغّله MediaPlayer فيفشل عبر onFailed ليُجرَّب البديل.
 */
class StreamPlayer(
    private val activity: Activity,
    private val view: TextureView,
    private val muted: () -> Boolean,
    private val onStarted: (String) -> Unit,
    private val onCompleted: () -> Unit,
    private val onFailed: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var video: MediaPlayer? = null
    private var audio: MediaPlayer? = null
    private var surface: Surface? = null
    private var waiting = 0          // مشغّلات لم تجهز بعد
    private var started = false
    private var paused = false       // pause() قبل الجاهزية يُبقيه متوقّفًا حتى resume()
    private var released = false
    private var videoUrl = ""        // رابط الصورة: منه اسم رسالة البدء

    /**
     * Returns -1 before begin has run, when there is no player, or when reading the position
     * throws.
     */
    val position: Long
        get() = if (!started) -1L else runCatching { video?.currentPosition?.toLong() }.getOrNull() ?: -1L

    val isPlaying: Boolean
        get() = started && runCatching { video?.isPlaying == true }.getOrDefault(false)

    fun play(url: String, headers: Map<String, String>, dash: Boolean) {
        if (dash) { fail("بيان DASH لا يشغّله MediaPlayer"); return }
        open(url, null, headers)
    }

    fun playMerged(url: String, audioUrl: String, headers: Map<String, String>) = open(url, audioUrl, headers)

    private fun open(url: String, audioUrl: String?, headers: Map<String, String>) {
        // Without a surface texture no player is created, and the failure is reported
        // asynchronously through fail.
        val st = view.surfaceTexture ?: run { fail("لا سطح للعرض"); return }
        try {
            videoUrl = url
            surface = Surface(st)
            video = player(url, headers).also { mp ->
                mp.setSurface(surface)
                // Completion is watched on the video player only, so the end of the audio track
                // does not trigger onCompleted.
                mp.setOnCompletionListener { if (!released) onCompleted() }
            }
            audio = audioUrl?.let { player(it, headers) }
            // With an audio player, waiting is 2, so the first prepared callback leaves 1 and only
            // the second one starts both players together.
            waiting = if (audio != null) 2 else 1
            video?.prepareAsync(); audio?.prepareAsync()
        } catch (t: Throwable) {
            Log.w(TAG, "تعذّر فتح $url", t)
            fail("${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun player(url: String, headers: Map<String, String>) = MediaPlayer().apply {
        // The half-built player is released before the exception is rethrown, so open's catch
        // reports the failure without leaking a MediaPlayer.
        try { setDataSource(activity, Uri.parse(url), headers) } catch (t: Throwable) { release(); throw t }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with a
        // completion callback.
        setOnErrorListener { _, what, extra -> fail("خطأ المشغّل $what/$extra"); true }
        setOnPreparedListener { if (!released && --waiting == 0) begin() }
    }

    private fun begin() {
        // muted() is read once, when playback starts, and the same volume is applied to both
        // players.
        val vol = if (muted()) 0f else 1f
        video?.setVolume(vol, vol); audio?.setVolume(vol, vol)
        if (!paused) { video?.start(); audio?.start() }
        started = true
        // The start is labelled by the last path segment, for example a.mp4 for a path ending in
        // /v/a.mp4; otherwise the first 40 characters of the URL are used.
        onStarted(Uri.parse(videoUrl).lastPathSegment ?: videoUrl.take(40))
    }

    // الفشل يُبلَّغ لاحقًا على الخيط الرئيسي ومرة واحدة، وبعد release لا يُبلَّغ.
    private fun fail(reason: String) {
        handler.post { if (!released) { released = true; onFailed(reason) } }
    }

    /**
     * Before begin this only sets paused, so begin later skips starting the players. runCatching
     * absorbs state errors thrown by pause.
     */
    fun pause() { paused = true; runCatching { if (started) { video?.pause(); audio?.pause() } } }

    /**
     * Before begin this only clears paused, so begin will start playback normally.
     */
    fun resume() { paused = false; if (started) { video?.start(); audio?.start() } }

    fun release() {
        released = true
        started = false
        // Removes any posted failure so onFailed cannot fire after release.
        handler.removeCallbacksAndMessages(null)
        runCatching { video?.release() }; runCatching { audio?.release() }
        runCatching { surface?.release() }
        video = null; audio = null; surface = null
    }

    companion object { private const val TAG = "TvLockStream" }
}
