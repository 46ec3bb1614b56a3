/*
 * Runs a small blocking HTTP/1.1 server on port 8765 so a controller app can discover the device,
 * pair with a code, read its lock status, send commands and upload media. start opens the socket
 * and hands it to a daemon thread whose acceptLoop serves one connection at a time through handle.
 * handle parses the request line, Content-Length and body, dispatches on the path, and writes one
 * JSON reply through send. Pairing, status details, commands and uploads all check tokens through
 * accepts, which shares the misses and lockedUntil counters, so wrong tokens on any of these paths
 * add up to one lockout.
 */
package com.mivibex.tvlock

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * خادم ربط محلي خفيف (HTTP) كي يكتشف تطبيق التحكم الجهاز ويقترن به.
 * يستمع على المنفذ 8765.
 */
object PairServer {
    private const val TAG = "TvLockPair"
    const val PORT = 8765
    private const val MAX_MISSES = 5
    private const val LOCKOUT_MS = 60_000L

    @Volatile private var server: ServerSocket? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var isRunning = false
    // رموز خاطئة متتالية، وحتى متى تُرفض كل المحاولات بعد بلوغ حدّها.
    @Volatile private var misses = 0
    @Volatile private var lockedUntil = 0L
    private val main = Handler(Looper.getMainLooper())

    fun isRunning() = isRunning

    fun start(context: Context) {
        // A second call while the server is running is ignored. If the port is already bound,
        // ServerSocket throws and isRunning stays false.
        if (isRunning) return
        val app = context.applicationContext
        try {
            val s = ServerSocket(PORT)
            server = s; isRunning = true
            // The loop captures the socket s instead of reading the field, and the thread is a
            // daemon so it does not keep the process alive.
            val t = Thread({ acceptLoop(app, s) }, "tvlock-pair").apply { isDaemon = true }
            t.start(); thread = t
            Log.i(TAG, "الخادم يعمل على المنفذ $PORT")
        } catch (t: Throwable) { Log.w(TAG, "تعذّر تشغيل الخادم", t); isRunning = false }
    }

    fun stop() {
        isRunning = false; misses = 0; lockedUntil = 0L
        // Closing the socket makes a blocked accept throw, which ends acceptLoop.
        runCatching { server?.close() }; server = null; thread = null
    }

    /** عنوان IPv4 المحلي للعرض للمستخدم. */
    fun localAddress(): String = runCatching {
        // Picks the first site-local IPv4 address of any interface that is up and not loopback.
        // One fallback text is returned when none matches, and another when enumeration throws.
        java.net.NetworkInterface.getNetworkInterfaces().toList().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress ?: "غير متصل"
    }.getOrDefault("غير معروف")

    private fun acceptLoop(app: Context, s: ServerSocket) {
        while (isRunning && !s.isClosed) {
            val sock = try { s.accept() } catch (t: Throwable) { return }
            // Requests are handled one after another on this thread, and each socket is closed
            // after its reply or its failure.
            try { handle(app, sock) } catch (t: Throwable) { Log.w(TAG, "طلب فاشل", t) }
            finally { runCatching { sock.close() } }
        }
    }

    private fun handle(app: Context, sock: Socket) {
        // ISO-8859-1 يجعل كل بايت حرفاً واحداً فيبقى طول المحتوى وجسم /upload الثنائي سليمين.
        val reader = sock.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val requestLine = reader.readLine() ?: return
        val parts = requestLine.split(" ")
        if (parts.size < 2) return
        val pathQuery = parts[1]
        var contentLength = 0
        while (true) {
            val h = reader.readLine()
            // Headers end at the blank line. Only Content-Length is kept; a missing or non-numeric
            // value means no body is read.
            if (h == null || h.isEmpty()) break
            if (h.startsWith("Content-Length:", true)) {
                contentLength = h.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        val prefs = Prefs(app)
        val path = pathQuery.substringBefore('?')
        val query = pathQuery.substringAfter('?', "")
        val params = parseQuery(query)

        // قراءة جسم الطلب: نصي (JSON) عادي، أو ثنائي خام لمسار /upload.
        var body = ""
        var bin: ByteArray? = null
        if (contentLength > 0) {
            if (path == "/upload") {
                // The binary body is read only for a valid token, and this check counts no miss.
                // Otherwise bin stays null and upload returns the error from accepts.
                if (prefs.isTokenValid(params["token"] ?: "")) {
                    val arr = ByteArray(contentLength); var off = 0
                    while (off < contentLength) {
                        val r = reader.read()
                        // If the stream ends early, the tail of arr stays zero, so the saved file
                        // still has the declared length.
                        if (r < 0) break
                        arr[off++] = r.toByte()
                    }
                    bin = arr
                }
            } else {
                val sb = StringBuilder(); val buf = CharArray(1024); var readSoFar = 0
                while (readSoFar < contentLength) {
                    // Never asks for more than the remaining declared length, so bytes after the
                    // body are not consumed.
                    val n = reader.read(buf, 0, minOf(buf.size, contentLength - readSoFar))
                    if (n < 0) break; sb.append(buf, 0, n); readSoFar += n
                }
                // Turns the Latin-1 chars back into the original bytes and decodes them as UTF-8.
                // For example, é sent as bytes C3 A9 arrives as two chars and becomes é again.
                body = String(sb.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
        }

        val json = when (path) {
            "/hello" -> hello(app, prefs)
            "/pair" -> pair(prefs, body)
            "/status" -> status(app, prefs, params)
            "/cmd" -> command(app, prefs, body)
            "/upload" -> upload(app, prefs, params, bin)
            else -> """{"ok":false,"error":"unknown"}"""
        }
        send(sock, json)
    }

    /**
     * Pieces without '=' are dropped, and a repeated key keeps its last value. Only the first '='
     * splits, so a value may itself contain '='. An empty query yields an empty map.
     */
    private fun parseQuery(q: String): Map<String, String> =
        q.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun send(sock: Socket, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not chars, so multibyte text is not cut short.
        val head = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        sock.getOutputStream().run { write(head.toByteArray(Charsets.UTF_8)); write(bytes); flush() }
    }

    private fun hello(app: Context, prefs: Prefs): String = JSONObject().apply {
        put("ok", true); put("name", "TV Lock"); put("locked", prefs.locked); put("port", PORT)
    }.toString()

    private fun status(app: Context, prefs: Prefs, q: Map<String, String>): String =
        JSONObject().apply {
            put("ok", true)
            put("locked", prefs.locked)
            put("passwordLen", UnlockEngine.cleanArrows(prefs.arrowSequence).length)
            put("videos", MediaDirs.videosDir(app).listFiles()?.size ?: 0)
            put("images", MediaDirs.imagesDir(app).listFiles()?.size ?: 0)
            // إعدادات الجدولة للجهاز المُقترن فقط.
            if (accepts(prefs, q["token"] ?: "")) {
                put("lockSchedule", prefs.lockScheduleEnabled)
                put("lockWindows", prefs.lockWindows)
                put("scheduledClips", prefs.scheduledClips)
            }
        }.toString()

    /**
     * يقبل رمز الاقتران (وهو المميّز) ما لم تكن المحاولات موقوفة؛ بعد MAX_MISSES رموز خاطئة
     * تُرفض كل المحاولات، والصحيحة منها، مدّة LOCKOUT_MS.
     */
    private fun accepts(prefs: Prefs, token: String): Boolean {
        // During a lockout even the correct token is rejected, and misses is left unchanged.
        if (System.currentTimeMillis() < lockedUntil) return false
        if (prefs.isTokenValid(token)) { misses = 0; return true }
        // Blank tokens never count as misses. Example: five non-blank wrong tokens raise misses to
        // 5, which resets it to 0 and blocks every check for 60000 ms.
        if (token.isNotBlank() && ++misses >= MAX_MISSES) { misses = 0; lockedUntil = System.currentTimeMillis() + LOCKOUT_MS }
        return false
    }

    /** الاقتران: يقارن رمز التحقق فقط ثم يُرجع الرمز (المميّز Token). */
    private fun pair(prefs: Prefs, body: String): String = try {
        // A body that is not a JSON object gets the bad-json reply. A missing code becomes an
        // empty string and is rejected without counting a miss.
        val code = JSONObject(body).optString("code").trim()
        if (accepts(prefs, code))
            // The accepted code itself is returned as the token that later /status, /cmd and
            // /upload calls must send.
            JSONObject().put("ok", true).put("token", code).toString()
        else
            JSONObject().put("ok", false).put("error", "bad-code").toString()
    } catch (t: Throwable) { """{"ok":false,"error":"bad-json"}""" }

    /** تنفيذ أمر بعد التحقق من المميّز. */
    private fun command(app: Context, prefs: Prefs, body: String): String {
        val o = runCatching { JSONObject(body) }.getOrNull()
            ?: return """{"ok":false,"error":"bad-json"}"""
        if (!accepts(prefs, o.optString("token"))) {
            return """{"ok":false,"error":"unauthorized"}"""
        }
        return RemoteControl.apply(app, o.optString("cmd"), o).toString()
    }

    private fun ok(done: String): String = JSONObject().put("ok", true).put("done", done).toString()

    /** رفع ملف فيديو/صورة من تطبيق التحكم إلى مجلد الفيديو أو الصور. */
    private fun upload(ctx: Context, prefs: Prefs, q: Map<String, String>, data: ByteArray?): String {
        if (!accepts(prefs, q["token"] ?: ""))
            return """{"ok":false,"error":"unauthorized"}"""
        if (data == null || data.isEmpty()) return """{"ok":false,"error":"empty"}"""

        // Only the part after the last slash or backslash is kept, so a/b\c.mp4 is saved as c.mp4.
        val raw = (q["name"] ?: "").substringAfterLast('/').substringAfterLast('\\')
        val name = raw.ifBlank { "file-${System.currentTimeMillis()}.bin" }

        // Any kind other than exactly image, including a missing kind, sends the file to the video
        // folder.
        val dir = if ((q["kind"] ?: "video") == "image") MediaDirs.imagesDir(ctx)
                  else MediaDirs.videosDir(ctx)
        dir.mkdirs()
        return runCatching {
            val f = java.io.File(dir, name)
            // A file with the same name is overwritten. Any exception in this block yields the
            // write-failed reply.
            f.writeBytes(data)   // يكتب البيانات كما هي
            JSONObject().put("ok", true).put("saved", f.absolutePath).put("bytes", data.size).toString()
        }.getOrDefault("""{"ok":false,"error":"write-failed"}""")
    }
}
