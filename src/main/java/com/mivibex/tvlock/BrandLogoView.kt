/*
 * Animates a three-slot logo and a word beneath it, driven by a main-looper Handler that ticks
 * every 33 ms while the view is attached and visible. Each tick adds 33 to the scene clock t,
 * advance() rewrites the shared slot state (text, alphas, scale, colorIdx, locked, cursor,
 * wordAlpha, breathe, letterA), and invalidate() makes onDraw read it. The full mode runs through
 * four phases: empty, sequential reveal, random tokens, then a locked logo with the word fading in
 * before t wraps. Compact mode uses a deterministic POOL sequence on its own cycle and draws
 * stacked glow copies instead of shadows. All text is drawn as outline paths through drawGlyph.
 */
package com.mivibex.tvlock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import java.util.Random

/**
 * شعار TvLock المتحرّك: ثلاث خانات تنكشف بالتتابع، ثم تمرّ برموز برمجية
 * عشوائية حتى تستقرّ على الشعار، ثم تظهر الكلمة تحته وتُعاد الدورة.
 * في الوضع المدمج (compact) يُرسم المشهد بأبعاد أصغر وتوهّج من طبقات.
 */
class BrandLogoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    // أزمنة المشهد بالمللي ثانية.
    private companion object {
        /**
         * CYCLE is read only in compact mode, where t wraps to 0 once it reaches it. Full mode
         * instead wraps after T_EMPTY + 3*T_STEP + T_CHAOS + T_HOLD = 600 + 270 + 2100 + 7000 =
         * 9970 ms.
         */
        const val CYCLE = 10720f
        const val T_CHAOS = 2100f
        const val T_EMPTY = 600f
        const val T_HOLD = 7000f
        const val T_STEP = 90f
    }

    /** وضع العرض المدمج ذي الأبعاد الأصغر. */
    var compact = false

    private val density = resources.displayMetrics.density

    // ── أوراق الرسم ──
    private val token = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // One paint serves all three slots, so onDraw and drawCompact set textSize and color again
        // for every slot before drawing it.
        typeface = BrandFont.mono(context, 600); textAlign = Paint.Align.CENTER
    }
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = BrandFont.mono(context, 700); textAlign = Paint.Align.LEFT
        letterSpacing = 0.3f
    }
    // المؤشّر المتلألئ (مستطيل بسيط).
    private val cursor = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Brand.ACCENT }

    /**
     * Guards against double scheduling: start() returns early while it is set, and ticker stops
     * reposting once it is cleared.
     */
    private var running = false
    /**
     * Advanced only by ticker, 33 per tick, not by the wall clock, so late frames slow the
     * animation rather than skip it.
     */
    private var t = 0f
    private val rnd = Random()

    // ── المشهد: ثلاث خانات تنكشف بالتتابع، ثم تمرّ برموز عشوائية حتى تستقرّ
    //    على الشعار → تظهر الكلمة → إعادة. ──
    private val text = arrayOf("·", "·", "·")          // ما تعرضه كل خانة الآن
    private val alphas = floatArrayOf(0f, 0f, 0f)
    private val scale = floatArrayOf(0.6f, 0.6f, 0.6f)
    /**
     * Holds indexes that onDraw passes to Brand.colorAt in full mode but uses to index
     * CHAOS_COLORS (0..4) in compact mode.
     */
    private var colorIdx = intArrayOf(0, 1, 2)
    private var locked = false                          // استقرّ الشعار؟
    private var cursorVisible = true
    private var wordAlpha = 0f
    private var breathe = 1f
    // شفافية كل حرف من الكلمة (وميض مستقل).
    private val letterA = FloatArray(Brand.WORD.length) { 1f }

    // مؤشّر الوضع المدمج.
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Shadow layers on drawn paths, which drawGlyph produces, are not rendered by hardware
     * acceleration on older Android versions.
     */
    init {
        // الرسم بطبقة برمجية.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    // ── رموز مرحلة الفوضى في الوضع المدمج ──
    private val POOL = arrayOf(
        "</>", "{ }", "( )", "[ ]", "=>", "::", "&&", "||", "!=", "<=", ">=",
        "++", "--", "->", "< >", "##", ";;", "??", "!!", "| |",
        ";", "#", "@", "\$", "*", "&", "%", "~", "^", "..",
        "js", "ts", "py", "go", "rs", "php", "vue", "css",
        "fn", "if", "or", "in", "of", "do", "new", "let", "var",
        "+=", "-=", "*=", "/=", "===", "<<", ">>",
        "0x", "0b", "∞", "π", "λ",
    )
    /**
     * ACCENT appears twice, so chaos frames pick it twice as often as each other color.
     */
    private val CHAOS_COLORS = intArrayOf(
        Brand.ACCENT, Brand.BLUE, Brand.VIOLET,
        Brand.BRIGHT, Brand.ACCENT,
    )

    // محرّك الخيوط؟ لا. محرّك واحد بـ Handler.
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Any throwable from advance() stops the loop and is logged instead of crashing; invalidate is
     * skipped, so the last drawn frame stays on screen.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!running) return
            try {
                t += 33f        // ~30 إطار بالثانية
                advance()
            } catch (e: Throwable) {
                running = false
                Log.w("TvLock", "أُوقف الشعار بعد خطأ", e)
                return
            }
            invalidate()
            uiHandler.postDelayed(this, 33)
        }
    }

    /**
     * Always returns a value in 0 until n, even for a negative a: mod(-3, 5) = 2.
     */
    private fun mod(a: Int, n: Int) = ((a % n) + n) % n

    override fun onAttachedToWindow() { super.onAttachedToWindow(); start() }
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
    /**
     * Any non-VISIBLE value, including one reported for an ancestor, stops the ticker; becoming
     * visible restarts it.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) start() else stop()
    }

    /** يبدأ التحريك إن لم يكن جاريًا. */
    fun start() {
        if (running) return
        running = true
        // The first frame comes after one 33 ms delay, not immediately.
        uiHandler.postDelayed(ticker, 33)
    }

    /**
     * Drops any pending tick; t is kept, so a later start() resumes from the same point in the
     * scene.
     */
    fun stop() {
        running = false
        uiHandler.removeCallbacks(ticker)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 230×88 dp in compact mode and 420×230 dp otherwise; resolveSize lets the
        // parent's measure spec override this.
        val w = resolveSize(((if (compact) 230 else 420) * density).toInt(), widthMeasureSpec)
        val h = resolveSize(((if (compact) 88 else 230) * density).toInt(), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    /** يُقدّم المشهد عند الزمن t (مللي ثانية). */
    private fun advance() {
        // Compact timeline: dots until 1020 ms, POOL tokens until the lock at 3220 ms, then the
        // word fades in from 3720 to 4620 ms, and t wraps at 10720 ms.
        if (compact) {
            if (t >= CYCLE) t = 0f
            locked = t >= 3220f
            cursorVisible = !locked

            // العلامة تكتمل أولاً، ثم تظهر الكلمة تدريجيًا.
            wordAlpha = if (t >= 3720f) ((t - 3720f) / 900f).coerceIn(0f, 1f) else 0f

            for (i in 0 until 3) {
                // قبل الاستقرار تعرض الخانة رموزًا من POOL بحسب الزمن.
                if (locked) {
                    text[i] = Brand.LOGO_FINAL[i]
                    colorIdx[i] = 0
                } else if (t >= T_EMPTY + 420f) {
                    // tick counts frames since the last wrap. Each tick steps a slot's token by 7
                    // and its color by 5; slots are offset by 13 and 3. With POOL's 59 entries,
                    // tick 32 gives token indexes 47, 1, 14 and color indexes 0, 3, 1.
                    val tick = (t / 33f).toInt()
                    text[i] = POOL[mod(tick * 7 + i * 13, POOL.size)]
                    colorIdx[i] = mod(tick * 5 + i * 3, CHAOS_COLORS.size)
                } else {
                    text[i] = "·"
                    colorIdx[i] = 0
                }
                // تظهر الخانة وتكبر تدريجيًا بعد موعدها.
                val reveal = T_EMPTY + i * T_STEP
                // Slot i appears at 600 + 90*i ms and reaches full alpha 300 ms later; slot 2 is
                // fully shown at 1080 ms.
                alphas[i] = if (t < reveal) 0f else ((t - reveal) / 300f).coerceAtMost(1f)
                // When locked, the middle slot is fully opaque and the side slots stay at 0.92.
                if (locked) alphas[i] = if (i == 1) 1f else 0.92f
                // Scale grows from 0.6 to 1 over 400 ms; before the reveal the negative ratio
                // clamps to 0, keeping 0.6.
                scale[i] = 0.6f + 0.4f * ((t - reveal) / 400f).coerceIn(0f, 1f)
            }

            // In compact mode breathing and letter flicker update every tick, not only after the
            // lock.
            breath(); flicker()
            return
        }

        // Full-mode phases: empty from 0 to 600 ms, reveal from 600 to 870, random tokens from 870
        // to 2970, locked from 2970 to 9970.
        if (t < T_EMPTY) {
            // (١) فراغ. نبض المؤشّر.
            locked = false; cursorVisible = true; wordAlpha = 0f
            for (i in 0..2) { alphas[i] = 0f; scale[i] = 0.6f; text[i] = "·" }
        } else if (t < T_EMPTY + 3 * T_STEP) {
            // (٢) تنكشف الخانات بالتتابع.
            val k = ((t - T_EMPTY) / T_STEP).toInt()              // 0,1,2
            for (i in 0..2) {
                val on = i <= k
                alphas[i] = if (on) 1f else 0f
                scale[i] = if (on) 1f else 0.6f
                text[i] = "·"
            }
        } else if (t < T_EMPTY + 3 * T_STEP + T_CHAOS) {
            // (٣) تتبدّل رموز عشوائية.
            for (i in 0..2) {
                alphas[i] = 1f; scale[i] = 1f
                // Each slot changes with one-in-three odds per tick, so tokens flicker at an
                // uneven pace; its color index is drawn from the range of Brand.GLOW.size.
                if (rnd.nextInt(3) == 0) {
                    text[i] = Brand.TOKENS[rnd.nextInt(Brand.TOKENS.size)]
                    colorIdx[i] = rnd.nextInt(Brand.GLOW.size)
                }
            }
        } else {
            // (٤) يستقرّ الشعار ويتنفّس، وتظهر الكلمة.
            if (!locked) {
                // The locked flag makes this setup run once per cycle; only the empty phase clears
                // it again.
                locked = true; cursorVisible = false
                for (i in 0..2) { text[i] = Brand.LOGO_FINAL[i]; colorIdx[i] = 0; alphas[i] = 1f }
            }
            breath(); flicker()
            // The word fades in over 900 ms from 2970 ms; at t = 3420 its alpha is 0.5.
            wordAlpha = ((t - (T_EMPTY + 3 * T_STEP + T_CHAOS)) / 900f).coerceIn(0f, 1f)
        }
        if (t > T_EMPTY + 3 * T_STEP + T_CHAOS + T_HOLD) t = 0f
    }

    private fun breath() {
        // Scales by up to ±5% with a period of 2π·540 ≈ 3393 ms.
        breathe = 1f + kotlin.math.sin((t / 540f).toDouble()).toFloat() * 0.05f
    }

    // أدوار وتأخيرات وميض حروف الكلمة.
    private val PERIODS = floatArrayOf(2400f, 3100f, 2800f, 3600f, 2200f, 4000f, 2600f, 4300f, 3000f)
    /**
     * Each letter index wraps over these nine periods and delays, so letters dim out of step with
     * one another.
     */
    private val DELAYS = floatArrayOf(0f, 350f, 900f, 200f, 700f, 1400f, 1100f, 500f, 1250f)

    // وميض مستقل لكل حرف من الكلمة.
    private fun flicker() {
        for (i in Brand.WORD.indices) {
            val period = PERIODS[i % PERIODS.size]
            val delay = DELAYS[i % DELAYS.size]
            // p is the letter's phase in [0, 1); three short windows dim it. Example: letter 0 at
            // t = 240 has p = 0.1 and gets alpha 0.18.
            val p = ((t + delay) % period) / period
            letterA[i] = when {
                p in 0.090f..0.115f -> 0.18f
                p in 0.38f..0.410f -> 0.45f
                p in 0.720f..0.745f -> 0.30f
                else -> 1f
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (compact) {
            drawCompact(canvas)
            return
        }
        val cx = width / 2f
        val cy = height * 0.42f
        // Slots sit 34 dp apart while animating and close up to 6 dp once locked.
        val gap = if (locked) 6f * density else 34f * density
        val tClock = 68f * density
        val tLock = 82f * density                             // الخانة الوسطى أكبر قليلًا
        val tTok = 72f * density
        // Before the lock every slot uses 68 dp; after it the middle slot is 82 dp and the side
        // slots 72 dp.
        fun sizeAt(i: Int) = if (!locked) tClock else if (i == 1) tLock else tTok

        // Each slot is measured at its own size so the row's total width is exact; the loop below
        // sets textSize again for drawing.
        val (cl, lockW, ck) = (0..2).map { token.textSize = sizeAt(it); token.measureText(text[it]) }
        val total = cl + gap + lockW + gap + ck
        // x starts at the row's left edge so that the three slots together are centered on cx.
        var x = cx - total / 2f
        for (i in 0..2) {
            val tSize = sizeAt(i)
            token.textSize = tSize
            val wI = if (i == 0) cl else if (i == 1) lockW else ck
            val color = Brand.colorAt(colorIdx[i])
            token.color = Brand.alpha(color, (255 * alphas[i]).toInt().coerceIn(0, 255))
            token.setShadowLayer(9f * density, 0f, 0f, Brand.alpha(Brand.ACCENT, (150 * alphas[i]).toInt()))
            // Only the middle slot breathes, and only after the lock.
            val s = if (locked) scale[i] * (if (i == 1) breathe else 1f) else scale[i]
            canvas.save(); canvas.scale(s, s, x + wI / 2f, cy)
            drawGlyph(canvas, token, text[i], x + wI / 2f, cy)
            canvas.restore()
            x += wI + gap
        }
        // Clears the shadow so it does not carry over into later uses of the shared paint.
        token.setShadowLayer(0f, 0f, 0f, 0)
        token.textAlign = Paint.Align.CENTER

        // مؤشّر يومض قبل أن يستقرّ الشعار.
        if (cursorVisible && ((t / 500f).toInt() % 2 == 0)) {
            // The cursor sits 14 dp right of the row and blinks on and off every 500 ms.
            val curX = cx + total / 2f + 14f * density
            cursor.color = Brand.ACCENT
            canvas.drawRect(curX, cy - tClock * 0.95f, curX + 3 * density, cy + density * 4, cursor)
        }

        // (٤) الكلمة حرفًا حرفًا، لكلٍّ شفافيته ووميضه.
        if (wordAlpha > 0.01f) {
            word.textSize = 46f * density
            val ww = word.measureText(Brand.WORD)
            val wsX = cx - ww / 2f
            val wsY = cy + 96f * density
            var sx = wsX
            for (i in Brand.WORD.indices) {
                val ch = Brand.WORD[i].toString()
                // Word alpha and letter flicker multiply: 0.5 × 0.18 gives alpha 22 of 255.
                val a = (255 * wordAlpha * letterA[i]).toInt().coerceIn(0, 255)
                word.color = Brand.alpha(Brand.ACCENT, a)
                word.setShadowLayer(9f * density, 0f, 0f, Brand.alpha(Brand.ACCENT, (a * 0.55f).toInt()))
                drawGlyph(canvas, word, ch, sx, wsY)
                // Letters are placed one by one so each can have its own alpha; each advance comes
                // from measuring that single character.
                sx += word.measureText(ch)
            }
            word.setShadowLayer(0f, 0f, 0f, 0)
        }
    }

    private fun drawCompact(canvas: Canvas) {
        // unit is 0.46 dp, so the same constants draw compact mode at 46% of full size.
        val unit = density * 0.46f
        val cx = width / 2f
        val cy = height * 0.38f
        val tClock = 68f * unit
        cursorPaint.setShadowLayer(0f, 0f, 0f, 0)
        val tLock = 82f * unit
        val tTok = 72f * unit
        fun sizeAt(i: Int) = if (locked) if (i == 1) tLock else tTok else tClock
        val gap = if (locked) 6f * unit else 34f * unit
        val cursorW = 14f * unit
        val cursorH = 3f * unit

        token.textAlign = Paint.Align.CENTER
        token.setShadowLayer(0f, 0f, 0f, 0)

        token.textSize = sizeAt(0); val cl = token.measureText(text[0])
        token.textSize = sizeAt(1); val lockW = token.measureText(text[1])
        token.textSize = sizeAt(2); val ck = token.measureText(text[2])
        // The cursor's offset and width are included so the slots and cursor are centered
        // together.
        val total = cl + gap + lockW + gap + ck + cursorW + cursorH
        var x = cx - total / 2f

        for (i in 0..2) {
            val tSize = sizeAt(i)
            val wI = if (i == 0) cl else if (i == 1) lockW else ck
            // Colors come from CHAOS_COLORS only after the reveal and before the lock; otherwise
            // ACCENT is used.
            val color = if (!locked && !(t < T_EMPTY + 3 * T_STEP)) CHAOS_COLORS[colorIdx[i]] else Brand.ACCENT
            token.textSize = tSize
            token.color = Brand.alpha(color, (255 * alphas[i]).toInt().coerceIn(0, 255))
            val drawScale = scale[i] * if (i == 1) breathe else 1f
            // Pivoting at cy + 0.35 × size scales each glyph about its baseline; in compact mode
            // the middle slot always breathes.
            canvas.save(); canvas.scale(drawScale, drawScale, x + wI / 2f, cy + tSize * 0.35f)
            // Glow is built by drawing order: a copy at 112% with alpha 55, one at 106% with alpha
            // 110, a copy in 0xFF0A0E12 offset 1.3 units down at 170, then the glyph at full alpha
            // on top.
            canvas.save(); canvas.scale(1.12f, 1.12f, x + wI / 2f, cy + tSize * 0.35f)
            token.color = Brand.alpha(color, (alphas[i] * 55).toInt().coerceIn(0, 255))
            drawGlyph(canvas, token, text[i], x + wI / 2f, cy + tSize * 0.35f)
            canvas.restore()
            canvas.save(); canvas.scale(1.06f, 1.06f, x + wI / 2f, cy + tSize * 0.35f)
            token.color = Brand.alpha(color, (alphas[i] * 110).toInt().coerceIn(0, 255))
            drawGlyph(canvas, token, text[i], x + wI / 2f, cy + tSize * 0.35f)
            canvas.restore()
            token.color = Brand.alpha(0xFF0A0E12.toInt(), (alphas[i] * 170).toInt().coerceIn(0, 255))
            drawGlyph(canvas, token, text[i], x + wI / 2f, cy + tSize * 0.35f + 1.3f * unit)
            token.color = Brand.alpha(color, (alphas[i] * 255).toInt().coerceIn(0, 255))
            drawGlyph(canvas, token, text[i], x + wI / 2f, cy + tSize * 0.35f)
            canvas.restore()
            x += wI + gap
        }
        token.setShadowLayer(0f, 0f, 0f, 0)

        if (cursorVisible && (t % 1_000f) < 500f) {
            cursorPaint.color = Brand.ACCENT
            cursorPaint.setShadowLayer(8f * unit, 0f, 0f, 0x8C00E5FF.toInt())
            // x is already past the last slot and its gap, so the cursor sits one cursorW further
            // right; it is tClock tall and centered on cy.
            canvas.drawRect(x + cursorW, cy - tClock / 2f, x + cursorW + cursorH, cy + tClock / 2f, cursorPaint)
            cursorPaint.setShadowLayer(0f, 0f, 0f, 0)
        }

        if (wordAlpha > 0f) {
            val wordSize = 46f * unit
            val wordGap = 6f * unit
            val wordLetterGap = 4f * unit
            word.textAlign = Paint.Align.LEFT
            // Spacing is set to 0 because wordGap and wordLetterGap handle it by hand below; the
            // change stays on the shared paint.
            word.letterSpacing = 0f
            word.textSize = wordSize
            // Each width is the glyph width plus wordGap, with 18 more units for a space.
            val glyphWidths = FloatArray(Brand.WORD.length) { i ->
                word.measureText(Brand.WORD[i].toString()) + wordGap + if (Brand.WORD[i] == ' ') 18f * unit else 0f
            }
            val total = glyphWidths.sum() + wordLetterGap * (Brand.WORD.length - 1)
            // The word sits below the middle slot. The last term starts it 12 units lower and
            // moves it up as wordAlpha goes to 1.
            val wy = cy + (sizeAt(1) * 0.5f) + 20f * unit + 0.75f * wordSize + 12f * unit * (1f - wordAlpha)
            // One wordGap is subtracted so the trailing gap does not shift the word off center.
            var sx = cx - (total - wordGap) / 2f
            for (i in Brand.WORD.indices) {
                val a = (255 * wordAlpha * letterA[i]).toInt().coerceIn(0, 255)
                val color = Brand.wordColorAt(i)
                canvas.save(); canvas.scale(1.12f, 1.12f, sx + glyphWidths[i] / 2f, wy)
                word.color = Brand.alpha(color, (a * 0.22f).toInt().coerceIn(0, 255))
                drawGlyph(canvas, word, Brand.WORD[i].toString(), sx, wy)
                canvas.restore()
                canvas.save(); canvas.scale(1.06f, 1.06f, sx + glyphWidths[i] / 2f, wy)
                word.color = Brand.alpha(color, (a * 0.45f).toInt().coerceIn(0, 255))
                drawGlyph(canvas, word, Brand.WORD[i].toString(), sx, wy)
                canvas.restore()
                word.color = Brand.alpha(0xFF0A0E12.toInt(), (a * 0.7f).toInt().coerceIn(0, 255))
                drawGlyph(canvas, word, Brand.WORD[i].toString(), sx, wy + 1.2f * unit)
                word.color = Brand.alpha(color, a)
                drawGlyph(canvas, word, Brand.WORD[i].toString(), sx, wy)
                sx += glyphWidths[i] + wordLetterGap
            }
            word.setShadowLayer(0f, 0f, 0f, 0)
        }
    }

    /**
     * One Path is reused for every glyph, and reset() clears the previous outline before
     * getTextPath fills it.
     */
    private val glyphPath = Path()
    private fun drawGlyph(canvas: Canvas, p: Paint, txt: String, x: Float, y: Float) {
        glyphPath.reset()
        // getTextPath applies the paint's textAlign, so x is a slot's center for token and a
        // letter's left edge for word.
        p.getTextPath(txt, 0, txt.length, x, y, glyphPath)
        canvas.drawPath(glyphPath, p)
    }

}
