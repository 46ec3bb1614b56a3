package com.mivibex.tvlock

// STUB: filled in by the YouTube work (issue 7).
object YouTubeLocal {
    data class Entry(val id: String, val title: String, val url: String)
    data class Playable(val url: String, val label: String, val live: Boolean,
                        val alt: String?, val audioOnly: String?, val dash: Boolean)

    val PLAY_HEADERS: Map<String, String> = emptyMap()

    fun videosOf(source: String, limit: Int): List<String> = emptyList()
    fun diagnose(source: String): String = ""
    fun playableFor(url: String): Playable? = null
    fun isYouTube(url: String): Boolean = false
    fun videoIdOf(url: String): String? = null
    fun search(query: String, limit: Int): List<Entry> = emptyList()
}
