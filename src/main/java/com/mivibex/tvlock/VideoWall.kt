package com.mivibex.tvlock

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout

/**
 * جدار الوسائط: يعرض قائمة الفيديو والصور المختارة على سطح واحد، وإن فشل عنصر
 * ينتقل تلقائيًّا إلى الذي يليه. يتوقّف مؤقّتًا حين تخفت الشاشة ويستأنف عند الإيقاظ.
 */
class VideoWall(
    private val activity: Activity,
    private val host: FrameLayout,
    private val prefs: Prefs
) {
    private var surface: TextureView? = null
    private var image: android.widget.ImageView? = null
    private var pending: MediaItem? = null
    private var pendingUrl: String? = null
    private var pendingHeaders: Map<String, String>? = null
    private var pendingDash = false
    private var playlist: List<MediaItem> = emptyList()
    private var index = 0
    /** روابط بعيدة تُضاف إلى قائمة العرض. */
    var remoteUrls: List<String> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    // منفذ واحد: استخراج روابط YouTube يجري بالتسلسل خارج الخيط الرئيسي.
    private val resolver = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "tvlock-youtube").apply { isDaemon = true }
    }
    private var generation = 0         // يُبطل نتائج الاستخراج بعد الانتقال
    private var lastReqAt = 0L         // إزالة تكرار الطلب السريع نفسه
    private var spinWarned = false
    private var resolveGen = -1        // جيل طلب الاستخراج الجاري
    private var failures = 0
    private var pausedForDim = false
    private var stream: StreamPlayer? = null
    private var isStreamItem = false       // المقطع الجاري مستخرَج من بثّ لا محلي
    private var playAlt: String? = null    // رابط بديل إن تجمّد الدفق أو فشل المشغّل
    private val prepareTimeout = Runnable {
        Log.w(TAG, "لم يبدأ المقطع خلال ${PREPARE_MS / 1000}s — تخطٍّ تلقائي")
        failures++; play(index + 1)
    }
    private val resolveTimeout = Runnable {
        // لم يصل رابط البثّ خلال RESOLVE_MS — نتخطّى المقطع ما دام الطلب للجيل الحالي.
        resolving = false
        // resolving is cleared in every case. The skip happens only if no newer play() or
        // release() has bumped generation since this request.
        if (resolveGen == generation) {
            Log.w(TAG, "لم يصل رابط البثّ خلال ${RESOLVE_MS / 1000}s — تخطّي المقطع")
            failures++; play(index + 1)
        }
    }
    // استخراج جارٍ للمقطع الحالي: يمنع إعادة طلب العنصر نفسه حتى ينتهي.
    private var resolving = false
    private var playAudio: String? = null  // مسار صوت منفصل يُدمج مع الصورة
    private var resolveWarned = false      // رسالة الاستخراج الجاري تُكتب مرة واحدة
    private var stallTicks = 0
    private var lastPos = -1L          // آخر موضع قُرئ في نبضة المراقب
    // مراقب التجمّد: إن ثبت الموضع والمشغّل يعمل نبضتين متتاليتين يُجرَّب البديل أو يُتخطّى العنصر.
    private val stallCheck = object : Runnable {
        override fun run() {
            // While dimmed, the loop keeps polling every 5s but counts nothing, so a paused player
            // never looks stalled.
            if (pausedForDim) { handler.postDelayed(this, 5_000); return }
            // When there is no player, the loop ends without posting again. onStreamStarted
            // restarts it.
            val s = stream
            if (s != null) {
                val p = s.position
                val playing = s.isPlaying
                // The first check runs 15s after start and only records lastPos, because p >= 0
                // can never equal -1. The earliest stall action is therefore at 25s, after two
                // more unchanged 5s ticks.
                if (p >= 0 && p == lastPos && playing) {
                    stallTicks++
                    Log.w(TAG, "الصورة ثابتة عند ${p}ms (نبضة $stallTicks)")
                    if (stallTicks >= 2) {
                        stallTicks = 0
                        val alt = playAlt
                        // The alternate source is tried once per item. triedAlt is reset only when
                        // play() moves to an item.
                        if (alt != null && !triedAlt) {
                            triedAlt = true
                            Log.w(TAG, "تجمّد الدفق — التحويل إلى المصدر البديل")
                            val item = playlist.getOrNull(index)
                            // stopPlayer also removes this runnable. The new player brings the
                            // check back through onStreamStarted.
                            stopPlayer()
                            if (item != null && !item.isImage)
                                startVideo(item, alt, YouTubeLocal.PLAY_HEADERS)
                            return
                        }
                        Log.w(TAG, "تجمّد الدفق ولا بديل — تخطّي العنصر")
                        failures++; play(index + 1)
                        return
                    }
                } else stallTicks = 0
                lastPos = p
                handler.postDelayed(this, 5_000)
                return
            }
        }
    }
    private var triedAlt = false
    private var lastReqIndex = -1
    private val advance = Runnable { play(index + 1) }

    val imageMs: Long = IMAGE_MS

    val isPlaying: Boolean
        get() = stream?.isPlaying == true

    // مقطع يعمل فعلًا، أو صورة ظاهرة للعنصر الحالي.
    val isShowing: Boolean
        get() = (stream?.isPlaying == true) ||
            (image?.visibility == android.view.View.VISIBLE && playlist.getOrNull(index)?.isImage == true)

    private fun allEntries(): List<MediaItem> = allItemsOf(activity, prefs)

    // مفاتيح كل العناصر المتاحة: المسار المطلق للملف المحلي، والرابط لغيره.
    fun allKeys(): List<String> = allItemsOf(activity, prefs).map { it.key }

    val count: Int
        get() = playlist.size

    // قائمة العرض: المحلية (ما لم يكن وضع solo) مع الروابط البعيدة مُصفّاةً بالمختار،
    // ثم مقاطع الجدول النشطة الآن. غير روابط الويب أوّلًا ثم روابط الويب.
    fun refresh(): Int {
        val remote = remoteUrls.map { MediaItem(it, android.net.Uri.parse(it), KIND_VIDEO, it) }
        val base = if (prefs.ytSolo) remote else (allEntries() + remote)
        // مقاطع الجدول النشطة الآن تُضاف في كل تحديث.
        val scheduled = Schedule.activeUrls(prefs.scheduledClips, java.util.Calendar.getInstance())
            .map { MediaItem(it, android.net.Uri.parse(it), KIND_VIDEO, it) }
        // Scheduled clips skip the selection filter. Nothing removes an item that is both selected
        // and scheduled, so it can appear twice.
        val chosen = (base.filter { prefs.isSelected(it.key) } + scheduled)
            .let { sel ->
                val isWeb: (MediaItem) -> Boolean = { it.uri.scheme == "http" || it.uri.scheme == "https" }
                val local = sel.filterNot(isWeb)
                val web = sel.filter(isWeb)
                (if (prefs.shuffle) local.shuffled() else local) + (if (prefs.shuffle) web.shuffled() else web)
            }
        playlist = chosen
        // Resets position and failures only. A player that is already running keeps playing.
        index = 0
        failures = 0
        Log.i(TAG, "قائمة العرض: ${playlist.size} مُختار من ${base.size}")
        return playlist.size
    }

    fun start() {
        // Turning video off releases the views and player, not just pauses them.
        if (!prefs.videoEnabled) { release(); return }
        if (playlist.isEmpty()) refresh()
        if (playlist.isEmpty()) {
            Log.i(TAG, "لا توجد وسائط — تبقى الشاشة سوداء والحراسة كما هي")
            return
        }
        // A live player is resumed rather than restarted. The return leaves start() itself.
        stream?.also { it.resume(); return }   // مشغّل قائم: استئناف لا إعادة تشغيل
        // The current image is already on screen with its timer running, so it is not shown again.
        if ((playlist.getOrNull(index)?.isImage) == true && image?.visibility == android.view.View.VISIBLE)
            return
        play(index)
    }

    // يُبنى عند الطلب لا عند الإقلاع.
    private fun ensureSurface(): TextureView? {
        surface?.let { return it }
        val tv = TextureView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            host.setBackgroundColor(Color.BLACK)
            isOpaque = true
            isFocusable = false; isClickable = false
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    // تشغيل ما انتظر جاهزية السطح.
                    pending?.let { item ->
                        val url = pendingUrl; val hdr = pendingHeaders
                        pending = null; pendingUrl = null; pendingHeaders = null
                        // A null pendingUrl means a non-YouTube item, which plays its own URI. playAudio
                        // is still the pending item's: play() clears it for each item.
                        startVideo(item, url ?: item.uri.toString(), hdr, pendingDash, playAudio)
                    }
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                // Returning true lets the framework release the texture, so the player drawing
                // into it is stopped first.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { stopPlayer(); return true }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        }
        // Index 0 puts the view under everything already in host. The image view, if created
        // later, also goes to index 0 and sits under the surface. That is why each path hides the
        // other view.
        host.addView(tv, 0)   // أسفل بقية طبقات المضيف
        surface = tv
        return tv
    }

    private fun ensureImage(): android.widget.ImageView? {
        image?.let { return it }
        val iv = android.widget.ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            isFocusable = false; isClickable = false
        }
        host.addView(iv, 0)   // أسفل بقية طبقات المضيف
        image = iv
        return iv
    }

    private fun play(i: Int) {
        if (playlist.isEmpty()) return
        // فشلت كل عناصر القائمة على التوالي → وقف.
        if (failures >= playlist.size) {
            Log.w(TAG, "تعذّر تشغيل أي عنصر من القائمة — توقّف المحرّك"); return
        }
        val now = System.currentTimeMillis()
        // طلب العنصر نفسه خلال ١٫٥s يُتجاهَل، ويُطبع أثر المُنادي مرة واحدة.
        if (i == lastReqIndex && now - lastReqAt < 1_500L) {
            if (!spinWarned) {
                spinWarned = true
                Log.w(TAG, "تجاهُل تكرار طلب التشغيل للعنصر $i — أثر المُنادي:", Throwable("caller"))
            }
            return
        }
        lastReqIndex = i; lastReqAt = now; spinWarned = false
        // مقطعٌ في مرحلة الاستخراج يُكمل؛ إعادة طلبه لا تبدأ استخراجًا جديدًا.
        if (i != index || !resolving) {
            // Wraps any requested index into the playlist, including negative ones. With 5 items,
            // i = 5 gives 0 and i = -1 gives 4.
            index = ((i % playlist.size) + playlist.size) % playlist.size
            // The resolve callback captures gen at request time. Bumping generation here makes any
            // result that arrives after this point get dropped.
            generation++   // نتائج الاستخراج المتأخّرة لن تُلهي الشاشة الجديدة
            handler.removeCallbacks(stallCheck)
            playAlt = null; triedAlt = false; playAudio = null
            isStreamItem = false
            stallTicks = 0; lastPos = -1L
            val item = playlist[index]
            Log.i(TAG, "العنصر ${index + 1}/${playlist.size}: صورة=${item.isImage} · ${item.uri.toString().take(70)}")
            if (item.isImage) playImage(item) else playVideo(item)
        } else if (!resolveWarned) {
            resolveWarned = true
            Log.i(TAG, "استخراج جارٍ للعنصر $i — تُجوهَل إعادة الطلب حتى ينتهي")
        }
    }

    private fun playVideo(item: MediaItem) {
        val s = ensureSurface()
        val hasSurface = s != null
        val scheme = item.uri.scheme
        val uriShort = item.uri.toString().take(50)
        Log.i(TAG, "دخول تشغيل الفيديو: سطح=$hasSurface · نوع=$scheme · $uriShort")
        if (s == null) return
        // Removes a pending image advance so it cannot skip this video.
        handler.removeCallbacks(advance)
        image?.visibility = android.view.View.GONE
        s.visibility = android.view.View.VISIBLE
        val url = item.uri.toString()
        if (YouTubeLocal.isYouTube(url)) {
            resolveGen = generation
            val gen = resolveGen
            resolving = true; resolveWarned = false
            // Clears the previous item's prepare timer so it cannot fire while this link resolves.
            // The prepare timer is set again only once the link arrives.
            handler.removeCallbacks(prepareTimeout)
            handler.removeCallbacks(resolveTimeout)
            handler.postDelayed(resolveTimeout, RESOLVE_MS)
            resolver.execute {
                // Any exception from the resolver is treated like a null result, meaning a failure
                // and a skip.
                val playable = runCatching { YouTubeLocal.playableFor(url) }.getOrNull()
                handler.post {
                    handler.removeCallbacks(resolveTimeout)
                    resolving = false
                    // A result whose captured gen no longer matches belongs to an item we have
                    // already left, or comes after release. Only resolving is cleared for it.
                    if (gen != generation) {
                        Log.i(TAG, "أُهملت نتيجة استخراج قديمة — انتقلنا لمقطع آخر")
                        return@post
                    }
                    if (playable == null) {
                        Log.w(TAG, "تعذّر جلب رابط البثّ: $url")
                        failures++; play(index + 1)
                    } else {
                        // مهلة الإعداد تبدأ بعد وصول الرابط لا قبل الاستخراج.
                        handler.postDelayed(prepareTimeout, PREPARE_MS_REMOTE)
                        playAlt = playable.alt
                        playAudio = playable.audioOnly
                        isStreamItem = true
                        Log.i(TAG, "رابط البثّ جاهز (${playable.label}) — بدء التشغيل")
                        // If the surface is not ready yet, the item waits in pending and
                        // onSurfaceTextureAvailable starts it.
                        if (s.isAvailable)
                            startVideo(item, playable.url, YouTubeLocal.PLAY_HEADERS, playable.dash, playAudio)
                        else { pending = item; pendingUrl = playable.url; pendingHeaders = YouTubeLocal.PLAY_HEADERS; pendingDash = playable.dash }
                    }
                }
            }
        } else {
            resolving = false; resolveWarned = false
            if (s.isAvailable) startVideo(item, url, null)
            else { pending = item; pendingUrl = null; pendingHeaders = null; pendingDash = false }
        }
    }

    private fun startVideo(item: MediaItem, url: String, headers: Map<String, String>?, dash: Boolean = false, audioUrl: String? = null) {
        val s = surface ?: return
        // The old player is released before the new one takes the same surface.
        stopPlayer()
        // Mute is passed as a lambda, so its value is read from prefs when invoked, not fixed
        // here. Natural completion moves to the next item.
        val mp = StreamPlayer(activity, s, { prefs.muted }, { label -> onStreamStarted(label) }, { play(index + 1) }, { reason -> onStreamFailed(reason) })
        stream = mp
        // A player started while dimmed (a late link, a skip or the alternate) waits for onWake.
        if (pausedForDim) mp.pause()
        if (audioUrl != null) mp.playMerged(url, audioUrl, headers ?: emptyMap())
        else mp.play(url, headers ?: emptyMap(), dash)
    }

    private fun onStreamStarted(label: String) {
        handler.removeCallbacks(prepareTimeout)
        handler.removeCallbacks(resolveTimeout)
        failures = 0
        lastPos = -1L
        stallTicks = 0
        Log.i(TAG, "بدأ التشغيل: $label · بثّ=$isStreamItem")
        handler.removeCallbacks(stallCheck)
        handler.postDelayed(stallCheck, 15_000)
    }

    // فشل المشغّل: يُجرَّب المصدر البديل مرة واحدة، وإلا يُتخطّى العنصر.
    private fun onStreamFailed(reason: String) {
        Log.w(TAG, "فشل المشغّل: $reason")
        val alt = playAlt
        stopPlayer()
        if (alt != null && !triedAlt) {
            triedAlt = true
            Log.w(TAG, "التحويل إلى المصدر البديل")
            val item = playlist.getOrNull(index)
            if (item != null && !item.isImage)
                startVideo(item, alt, YouTubeLocal.PLAY_HEADERS)
            return
        }
        failures++
        play(index + 1)
    }

    private fun stopPlayer() {
        handler.removeCallbacks(stallCheck)
        stream?.release(); stream = null
    }

    private fun playImage(item: MediaItem) {
        stopPlayer()
        surface?.visibility = android.view.View.GONE
        handler.removeCallbacks(prepareTimeout)
        val iv = ensureImage() ?: return
        iv.visibility = android.view.View.VISIBLE
        handler.removeCallbacks(advance)
        var shown = false
        try {
            val bmp = if (item.uri.scheme == "file")
                // file: URIs are decoded from their path. Others are read through the content
                // resolver, where a null stream leaves bmp null.
                android.graphics.BitmapFactory.decodeFile(item.uri.path)
            else activity.contentResolver.openInputStream(item.uri)
                ?.use { android.graphics.BitmapFactory.decodeStream(it) }
            if (bmp != null) {
                iv.setImageBitmap(bmp)
                shown = true; failures = 0
                Log.i(TAG, "عُرضت صورة: ${item.label}")
                // While dimmed, onWake posts the advance.
                if (!pausedForDim) handler.postDelayed(advance, imageMs)
            }
        } catch (t: Throwable) { Log.w(TAG, "تعذّر فكّ الصورة", t) }
        if (!shown) {
            Log.w(TAG, "صورة غير صالحة (فُتِحت بلا نتيجة): ${item.label}")
            // The skip is posted instead of calling play() directly, so a run of unreadable images
            // does not recurse.
            failures++; handler.postDelayed(advance, 400L)
        }
    }

    fun onDim() {
        pausedForDim = true
        handler.removeCallbacks(advance)
        stream?.pause()
    }

    fun onWake() {
        if (!pausedForDim) return
        pausedForDim = false
        val item = playlist.getOrNull(index)
        if (item?.isImage == true) {
            // Restarts the full imageMs (8s) rather than the time that remained before dimming.
            handler.postDelayed(advance, imageMs)
            return
        }
        // With no player, for example while a link is still resolving, this asks for the current
        // item. During resolving that request is ignored by play().
        val s = stream ?: run { play(index); return }
        try { s.resume() } catch (t: Throwable) {
            Log.w(TAG, "استئناف الفيديو فشل", t)
            play(index + 1)   // المقطع المعطوب يُتخطّى
        }
    }

    fun release() {
        handler.removeCallbacks(advance)
        handler.removeCallbacks(prepareTimeout)
        handler.removeCallbacks(resolveTimeout)
        handler.removeCallbacks(stallCheck)
        pausedForDim = false
        // Makes resolve results that return after release be ignored, and lets the next start()
        // ask for its item again.
        generation++; resolving = false   // يُبطل الاستخراجات العائدة بعد الإيقاف
        pending = null; pendingUrl = null; pendingHeaders = null
        stopPlayer()
        // فشل إزالة أحد العرضين لا يمنع إزالة الآخر.
        runCatching { surface?.let(host::removeView) }.onFailure { Log.w(TAG, "release فشل", it) }
        surface = null
        runCatching { image?.let(host::removeView) }
        image = null
    }

    companion object {
        private const val TAG = "TvLockVideo"
        // مدّة عرض الصورة قبل الانتقال إلى العنصر التالي.
        const val IMAGE_MS = 8_000L
        // مهلة بدء مقطع بثّ بعد وصول رابطه.
        const val PREPARE_MS_REMOTE = 20_000L
        const val PREPARE_MS = 12_000L
        const val RESOLVE_MS = 25_000L
        // مجلد عامّ مشترك تحت التخزين الخارجي.
        const val SHARED_DIR = "my_tvlock_media"

        private val VIDEO_EXTS = setOf("mp4", "mkv", "webm", "avi", "m4v", "mov", "3gp", "ts", "m2ts")
        private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

        const val KIND_VIDEO = "video"
        const val KIND_IMAGE = "image"

        fun isMediaName(name: String): Boolean = kindOf(name) != null

        val extensions: Set<String> get() = VIDEO_EXTS + IMAGE_EXTS

        fun kindOf(name: String): String? {
            // A name with no dot yields an empty extension, which matches nothing. "clip.MP4"
            // yields "mp4".
            val ext = name.substringAfterLast('.', "").lowercase(java.util.Locale.ROOT)
            return when { VIDEO_EXTS.contains(ext) -> KIND_VIDEO; IMAGE_EXTS.contains(ext) -> KIND_IMAGE; else -> null }
        }

        // المفتاح الثابت للملف المحلي: مساره المطلق.
        fun keyOf(f: java.io.File): String = f.absolutePath

        // مجلد الفيديو في مساحة التطبيق، وإلا sdcard/TvLock.
        fun defaultDir(activity: Activity): String =
            (activity.getExternalFilesDir("videos") ?: java.io.File("/sdcard/TvLock")).absolutePath

        // مجلدات الوسائط: مساحة التطبيق + المجلد المشترك + كل تخزين مقروء تحت /storage
        // (عدا emulated وself) + المجلد المهيّأ يدويًّا إن وُجد.
        fun dirs(activity: Activity, prefs: Prefs): List<java.io.File> {
            val out = ArrayList<java.io.File>()
            activity.getExternalFilesDir("videos")?.let { out.add(it) }
            activity.getExternalFilesDir("images")?.let { out.add(it) }
            val shared = java.io.File(android.os.Environment.getExternalStorageDirectory(), SHARED_DIR)
            // If mkdirs fails, isDirectory below stays false and the folder is left out.
            runCatching { if (!shared.exists()) shared.mkdirs() }
            if (shared.isDirectory) out.add(shared)
            runCatching {
                // listFiles returns null when /storage cannot be listed, which adds nothing.
                java.io.File("/storage").listFiles()
                    ?.filter { it.isDirectory && it.name != "emulated" && it.name != "self" }
                    ?.filter { it.canRead() }?.let { out.addAll(it) }
            }
            // A blank setting is skipped. A non-existent folder is added here and filtered out by
            // localFilesOf.
            prefs.videoDir.ifBlank { null }?.let { out.add(java.io.File(it)) }
            return out
        }

        /**
         * Lists one level only, with no recursion, and sorts by file name across all folders. A
         * folder listed twice yields duplicate items.
         */
        fun localFilesOf(activity: Activity, prefs: Prefs): List<java.io.File> =
            dirs(activity, prefs).filter { it.isDirectory }
                .flatMap { d -> d.listFiles().orEmpty().filter { it.isFile } }
                .filter { kindOf(it.name) != null }
                .sortedBy { it.name }

        fun countLocal(activity: Activity, prefs: Prefs): Int = localFilesOf(activity, prefs).size

        // عناصر المجلد المختار عبر SAF، مرتّبة بالاسم؛ أيّ خطأ يعيد قائمة فارغة.
        fun treeItemsOf(context: Context, prefs: Prefs): List<MediaItem> {
            // An empty tree setting means no SAF items.
            val raw = prefs.treeUri.ifBlank { return emptyList() }
            val treeUri = runCatching { Uri.parse(raw) }.getOrNull() ?: return emptyList()
            val out = ArrayList<MediaItem>()
            try {
                val root = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri, DocumentsContract.getTreeDocumentId(treeUri)
                )
                val cursor = context.contentResolver.query(
                    root,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                    ),
                    null, null, null
                )
                cursor?.use {
                    while (it.moveToNext()) {
                        // Column indexes follow the projection order: 0 is the id, 1 the name, 2
                        // the MIME type.
                        val mime = it.getString(2).orEmpty()
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) continue
                        val name = it.getString(1) ?: "ملف"
                        val kind = when {
                            mime.startsWith("image/") -> KIND_IMAGE
                            mime.startsWith("video/") -> KIND_VIDEO
                            else -> kindOf(name) ?: continue
                        }
                        val docId = it.getString(0)
                        val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                        out.add(MediaItem(uri.toString(), uri, kind, name))
                    }
                }
                return out.sortedBy { it.label }
            } catch (t: Throwable) {
                Log.w(TAG, "تعذّر قراءة المجلد المختار", t)
                return emptyList()
            }
        }

        // المصدر الموحَّد: الملفات المحلية ثم المجلد المختار ثم الروابط المحفوظة.
        fun allItemsOf(context: Context, prefs: Prefs): List<MediaItem> {
            val out = ArrayList<MediaItem>()
            // A non-Activity context returns an empty list, without the tree items or the saved
            // URLs either.
            localFilesOf(context as? Activity ?: return emptyList(), prefs).forEach { f ->
                val kind = kindOf(f.name) ?: return@forEach
                out.add(MediaItem(keyOf(f), Uri.fromFile(f), kind, f.name))
            }
            out.addAll(treeItemsOf(context, prefs))
            prefs.urlList().forEach { out.add(MediaItem(it, Uri.parse(it), KIND_VIDEO, it)) }
            return out
        }

        fun allKeysOf(activity: Activity, prefs: Prefs): List<String> =
            allItemsOf(activity, prefs).map { it.key }
    }
}
