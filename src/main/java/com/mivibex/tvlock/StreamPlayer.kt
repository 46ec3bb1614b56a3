package com.mivibex.tvlock

import android.app.Activity
import android.view.TextureView

// STUB: filled in by the YouTube work (issue 7).
class StreamPlayer(
    private val activity: Activity,
    private val view: TextureView,
    private val muted: () -> Boolean,
    private val onStarted: (String) -> Unit,
    private val onCompleted: () -> Unit,
    private val onFailed: (String) -> Unit,
) {
    val position: Long get() = -1L
    val isPlaying: Boolean get() = false
    fun play(url: String, headers: Map<String, String>, dash: Boolean) {}
    fun playMerged(url: String, audioUrl: String, headers: Map<String, String>) {}
    fun pause() {}
    fun resume() {}
    fun release() {}
}
