/*
 * Turns YouTube channel, playlist and search pages into watch URLs, and turns a single video into
 * a playable stream description, over HttpURLConnection. The URL helpers parse text with substring
 * calls rather than a URI parser. Pages are fetched through http and page, and entriesOf walks the
 * ytInitialData JSON embedded in the HTML. playableFor posts to the player endpoint and picks the
 * first option available, in this order: a live HLS manifest, the best muxed format, the best
 * adaptive video with the best audio, any HLS manifest, and finally a DASH manifest. Every network
 * call blocks the thread that makes it.
 */
package com.mivibex.tvlock

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * مستخرج يوتيوب الخاص بالتطبيق: يحوّل روابط القنوات وقوائم التشغيل إلى روابط مقاطع، ويبحث،
 * ويطلب من نقطة المشغّل رابط بثّ قابلًا للتشغيل. العنوان الأساسي هو الموقع نفسه ما لم تُضبط
 * خاصية النظام tvlock.youtube (مثل http://127.0.0.1:PORT لبديل stubs/).
 */
object YouTubeLocal {
    /**
     * One video found on a page: its 11-character id, a title that may be empty, and its watch URL
     * on the real site.
     */
    data class Entry(val id: String, val title: String, val url: String)
    /**
     * A chosen stream. alt is a second muxed URL, audioOnly is a separate audio URL meant to play
     * beside url, and dash is true only for a DASH manifest, which StreamPlayer.play refuses.
     */
    data class Playable(val url: String, val label: String, val live: Boolean,
                        val alt: String?, val audioOnly: String?, val dash: Boolean)

    private const val SITE = "https://www.youtube.com"
    private val HOSTS = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com",
        "youtu.be", "www.youtube-nocookie.com", "youtube-nocookie.com")
    /**
     * matches needs the whole string to fit, so only exactly 11 characters from this set count as
     * an id.
     */
    private val ID = Regex("[A-Za-z0-9_-]{11}")

    val PLAY_HEADERS: Map<String, String> = mapOf(
        "User-Agent" to "Mozilla/5.0 (Linux; Android 11; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
        "Accept-Language" to "en-US,en;q=0.8")

    /**
     * The system property is read on every call, and trailing slashes are trimmed so paths that
     * begin with / can be appended.
     */
    private fun base(): String = (System.getProperty("tvlock.youtube") ?: SITE).trimEnd('/')

    /**
     * Any port is kept: host m.youtube.com with port 8080 gives m.youtube.com:8080, which
     * isYouTube strips before the HOSTS check.
     */
    private fun hostOf(url: String): String =
        url.trim().substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#').lowercase()

    /**
     * Always built on SITE, not base(), so entries point at the real site even when a stub base is
     * set.
     */
    private fun watch(id: String) = "$SITE/watch?v=$id"

    fun isYouTube(url: String): Boolean {
        if (!url.contains("://")) return false
        val host = hostOf(url)
        return host.substringBefore(':') in HOSTS
    }

    /**
     * Three forms are accepted: /watch?v= on any listed host, the first path segment on youtu.be,
     * and the second segment after shorts, live or embed. For example, a youtu.be path abcdefghijk
     * followed by ?t=5 yields abcdefghijk, while a v= value of the wrong length yields null.
     */
    fun videoIdOf(url: String): String? {
        if (!isYouTube(url)) return null
        val rest = url.trim().substringAfter("://").substringBefore('#')
        val path = rest.substringAfter('/', "").substringBefore('?')
        val query = rest.substringAfter('?', "")
        // Takes the first v= parameter and URL-decodes it.
        val fromQuery = query.split('&').firstOrNull { it.startsWith("v=") }
            ?.let { URLDecoder.decode(it.substring(2), "UTF-8") }
        val segs = path.split('/').filter { it.isNotEmpty() }
        val id = when {
            fromQuery != null && segs.firstOrNull() == "watch" -> fromQuery
            hostOf(url) == "youtu.be" -> segs.firstOrNull()
            segs.size >= 2 && segs[0] in setOf("shorts", "live", "embed") -> segs[1]
            else -> null
        }
        return id?.takeIf { ID.matches(it) }
    }

    /** رابط المصدر مقروءًا من العنوان الأساسي بالمسار والاستعلام نفسيهما. */
    private fun onBase(src: String): String {
        val s = src.trim()
        val rest = s.substringAfter("://")
        val host = hostOf(s)
        val tail = rest.substring(host.length).ifEmpty { "/" }
        // صفحة القناة الرئيسية تُستبدل بقائمة مقاطعها.
        val path = tail.substringBefore('?')
        val segs = path.split('/').filter { it.isNotEmpty() }
        val chan = (segs.size == 1 && segs[0].startsWith("@")) || (segs.size == 2 && segs[0] in setOf("channel", "c", "user"))
        // removePrefix(path) keeps the query and fragment that follow the rewritten path.
        val t = if (chan) path.trimEnd('/') + "/videos" + tail.removePrefix(path) else tail
        return base() + t
    }

    private fun withScheme(src: String) = src.trim().let { if ("://" in it || it.isEmpty()) it else "https://$it" }

    private class Resp(val code: Int, val body: String)

    /**
     * Sends PLAY_HEADERS on every request, plus a JSON body when post is set. Status codes of 400
     * and above are read from the error stream, a missing stream gives an empty body, and the
     * connection is disconnected in every case.
     */
    private fun http(url: String, post: String? = null): Resp {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            PLAY_HEADERS.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (post != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(post.toByteArray()) }
            }
            val code = c.responseCode
            val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return Resp(code, body)
        } finally { c.disconnect() }
    }

    private fun page(url: String): String {
        val r = http(url)
        // Any status other than 200 becomes an IOException that names the code and the URL.
        if (r.code != 200) throw java.io.IOException("HTTP ${r.code}: $url")
        return r.body
    }

    /** مقاطع صفحة بترتيبها: كل كائن فيه videoId داخل ytInitialData، مع عنوانه. */
    private fun entriesOf(html: String): List<Entry> {
        val at = html.indexOf("ytInitialData")
        // JSONTokener reads one value starting at the first { after the marker and ignores
        // whatever script text follows it.
        val start = if (at < 0) -1 else html.indexOf('{', at)
        if (start < 0) return emptyList()
        // Entries are keyed by id in insertion order, so a duplicate keeps its first position and
        // first title.
        val out = LinkedHashMap<String, Entry>()
        fun walk(v: Any?) {
            when (v) {
                is JSONObject -> {
                    val id = v.optString("videoId")
                    if (ID.matches(id) && id !in out) out[id] = Entry(id, titleOf(v.opt("title")), watch(id))
                    // Children are walked even after a match, so videoId objects nested inside a
                    // matched object are also collected.
                    v.keys().forEach { walk(v.opt(it)) }
                }
                is JSONArray -> for (i in 0 until v.length()) walk(v.opt(i))
            }
        }
        walk(JSONTokener(html.substring(start)).nextValue())
        return out.values.toList()
    }

    private fun titleOf(t: Any?): String = when (t) {
        is String -> t
        is JSONObject -> t.optString("simpleText").ifEmpty {
            // When simpleText is empty, the text of every runs element is joined; missing pieces
            // add nothing.
            t.optJSONArray("runs")?.let { r -> (0 until r.length()).joinToString("") { r.optJSONObject(it)?.optString("text") ?: "" } } ?: ""
        }
        else -> ""
    }

    /**
     * A URL that already names a video is returned on its own. Otherwise the rewritten page is
     * fetched and its first limit watch URLs are returned. Input that is not a YouTube URL throws
     * IllegalArgumentException.
     */
    fun videosOf(source: String, limit: Int): List<String> {
        val src = withScheme(source)
        require(isYouTube(src)) { "ليس رابط يوتيوب: $src" }
        if (videoIdOf(src) != null) return listOf(src)
        return entriesOf(page(onBase(src))).take(limit).map { it.url }
    }

    fun search(query: String, limit: Int): List<Entry> {
        // A blank query returns without making any request.
        if (query.isBlank()) return emptyList()
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        return entriesOf(page("${base()}/results?search_query=$q")).take(limit)
    }

    /**
     * Returns null for a non-video URL, a non-200 reply, a playability status other than OK, or
     * missing streamingData. A 200 body that is not JSON throws.
     */
    fun playableFor(url: String): Playable? {
        val id = videoIdOf(url) ?: return null
        val req = JSONObject().put("videoId", id)
            .put("context", JSONObject().put("client", JSONObject().put("clientName", "WEB").put("clientVersion", "2.0").put("hl", "en")))
        val r = http("${base()}/youtubei/v1/player", req.toString())
        if (r.code != 200) return null
        val js = JSONObject(r.body)
        if (js.optJSONObject("playabilityStatus")?.optString("status") != "OK") return null
        val sd = js.optJSONObject("streamingData") ?: return null
        val live = js.optJSONObject("videoDetails")?.optBoolean("isLive") == true
        val hls = sd.optString("hlsManifestUrl").ifEmpty { null }
        // A live video with an HLS manifest takes that manifest before any format is considered.
        if (live && hls != null) return Playable(hls, "بثّ مباشر", true, null, null, false)
        // Formats that lack a url field are dropped.
        fun list(name: String): List<JSONObject> = sd.optJSONArray(name)?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { it.optString("url").isNotEmpty() }
        } ?: emptyList()
        // Orders by height, then by bitrate, both descending: 720 at 1 Mbps beats 720 at 800 kbps,
        // which beats 480 at 2 Mbps.
        val best = compareByDescending<JSONObject> { it.optInt("height") }.thenByDescending { it.optLong("bitrate") }
        val muxed = list("formats").sortedWith(best)
        if (muxed.isNotEmpty()) {
            val m = muxed[0]
            return Playable(m.getString("url"), m.optString("qualityLabel", "muxed"), false, muxed.getOrNull(1)?.getString("url"), null, false)
        }
        val adaptive = list("adaptiveFormats")
        val video = adaptive.filter { it.optString("mimeType").startsWith("video/") }.sortedWith(best).firstOrNull()
        // Audio is picked by bitrate alone and may be null, in which case audioOnly is null.
        val audio = adaptive.filter { it.optString("mimeType").startsWith("audio/") }.maxByOrNull { it.optLong("bitrate") }
        if (video != null) return Playable(video.getString("url"), video.optString("qualityLabel", "video") + " + صوت",
            false, null, audio?.getString("url"), false)
        // When no usable format exists, the fallbacks are a non-live HLS manifest, then DASH, and
        // otherwise null.
        if (hls != null) return Playable(hls, "HLS", false, null, null, false)
        return sd.optString("dashManifestUrl").ifEmpty { null }?.let { Playable(it, "DASH", false, null, null, true) }
    }

    /** أسطر تقرير YT_PROBE: نوع المصدر، وما جُلب، وعدد المقاطع. */
    fun diagnose(src: String): String {
        val s = withScheme(src)
        val sb = StringBuilder("base: ${base()}\n")
        val id = videoIdOf(s)
        // The cases are checked in order, so a video id wins over list= in the same URL.
        val kind = when {
            !isYouTube(s) -> "not YouTube"
            id != null -> "video $id"
            "list=" in s -> "playlist"
            "/channel/" in s || "/@" in s || "/c/" in s || "/user/" in s -> "channel"
            else -> "page"
        }
        sb.append("source: ").append(kind).append('\n')
        // Sources that are not YouTube, or that name a single video, stop here without making a
        // request.
        if (!isYouTube(s) || id != null) return sb.toString()
        val url = onBase(s)
        sb.append("fetch: ").append(url).append('\n')
        // Network and parse errors become a fetch error line instead of escaping the method.
        runCatching {
            val r = http(url)
            sb.append("http: ").append(r.code).append(" · ").append(r.body.length).append(" chars · ytInitialData: ")
                .append(r.body.contains("ytInitialData")).append('\n')
            if (r.code == 200) sb.append("videos on page: ").append(entriesOf(r.body).size).append('\n')
        }.onFailure { sb.append("fetch error: ").append(it.javaClass.simpleName).append(": ").append(it.message).append('\n') }
        return sb.toString()
    }
}
