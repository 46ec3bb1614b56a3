/*
 * Animates a full-screen backdrop in one of seven themes, each drawing moving code-like text and
 * shapes over a ground fill. A main-thread Handler runs a ticker about every 33 ms while the view
 * is attached, visible, sized and not covered by video. Each tick calls step, which advances the
 * shared clock, speed, drift and flash values and the active theme's objects, then invalidates so
 * onDraw paints that theme. setup rebuilds the active theme's objects whenever the theme or size
 * changes, and nudge feeds input into drift, speed and flash, which then decay over later ticks.
 */
package com.mivibex.tvlock

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import java.util.Random

class CodeBackdropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    /**
     * Wraps any integer into 0 until Brand.THEMES.size, so with size n a value of -1 becomes n-1.
     * It then rebuilds the new theme's state. Only indices 0 to 6 have setup, step and draw
     * branches.
     */
    var themeIndex = 0
        set(value) {
            val size = Brand.THEMES.size
            field = ((value % size) + size) % size
            setup()
            invalidate()
        }

    /**
     * True stops the ticker and makes onDraw paint nothing. False restarts the ticker, subject to
     * the same checks as start.
     */
    var videoPlaying: Boolean = false
        set(value) {
            field = value
            if (value) stop() else start()
            invalidate()
        }

    /**
     * Posts to the main looper, so step and onDraw run on the same thread and share the fields
     * below without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val rnd = Random()

    private var w = 0f
    private var h = 0f
    /**
     * Animation time, which grows by dt times speed on each tick. Wave phases, scroll offsets,
     * cursor blink and token reshuffles are all derived from it.
     */
    private var clock = 0f
    /**
     * A multiplier on motion that nudge pushes within 0.35 to 2.6 and that step eases back toward
     * 1.
     */
    private var speed = 1f
    /**
     * A pixel-per-second offset from nudge that shifts most themes sideways. step shrinks it by 6%
     * per tick.
     */
    private var driftX = 0f
    private var driftY = 0f
    /**
     * Strength of the top highlight, from 0 to 1. nudge sets it to 1, and each tick multiplies it
     * by 0.9.
     */
    private var flash = 0f

    private class Col(var x: Float, var y: Float, var sp: Float, var tok: Int, var c: Int)
    private var cols = emptyArray<Col>()

    private var gridX = 0f
    private var gridY = 0f

    private class Win(var x: Float, var y: Float, var sw: Float, var sh: Float, var vx: Float, var vy: Float, var lines: Array<String>)
    private var wins = emptyArray<Win>()

    private class Blob(var x: Float, var y: Float, var r: Float, var vx: Float, var vy: Float, var c: Int)
    private var blobs = emptyArray<Blob>()

    /**
     * Theme 4 copies typeTarget into typedLine one character at a time. onDraw shows typedLine
     * with a cursor after it.
     */
    private val typedLine = StringBuilder()
    private var typeTarget = ""

    private class Node(var x: Float, var y: Float, var vx: Float, var vy: Float, var tok: String, var c: Int)
    private var nodes = emptyArray<Node>()

    /**
     * Column of scrolling lines for theme 6. period is the clock time for one full scroll, and
     * phase is a fraction of that period that staggers the columns.
     */
    private class SiteCol(var color: Int, var lines: Array<String>, var period: Float, var phase: Float)
    private var siteCols = emptyArray<SiteCol>()
    /**
     * Floating card for theme 6. The f fields are fractions of the view size. r0 to r1 is the
     * rotation range in degrees, tx and ty are the travel as fractions of the size, and reverse
     * plays the wave backwards.
     */
    private class SiteWin(var fx: Float, var fy: Float, var fw: Float, var fh: Float,
                          var r0: Float, var r1: Float, var tx: Float, var ty: Float,
                          var period: Float, var reverse: Boolean, var lines: Array<String>)
    private var siteWins = emptyArray<SiteWin>()
    /**
     * Glow for theme 6 that moves by tx and ty and scales from s0 to s1 over one wave of the given
     * period. Position is a fraction of the view size, and radius is a fraction of the width.
     */
    private class SiteBlob(var c: Int, var fx: Float, var fy: Float, var fr: Float,
                           var tx: Float, var ty: Float, var s0: Float, var s1: Float, var period: Float)
    private var siteBlobs = emptyArray<SiteBlob>()

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = BrandFont.mono(context, 600)
        textSize = 25f * density
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = BrandFont.mono(context)
        textSize = 16f * density
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * density
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val siteCodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = BrandFont.mono(context) }
    private val siteWinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = BrandFont.mono(context) }
    private val siteLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val siteFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val siteText = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Multiplies each theme-6 column's base alpha. For example, 87 × 0.60 = 52.2, which truncates
     * to 52.
     */
    private val SITE_CODE_FADE = 0.60f

    // Scale relative to a 1920px-wide reference layout.
    private fun unitScale(): Float = if (w > 0f) w / 1920f else 1f

    init {
        // The view takes no focus or clicks, so it only paints behind other views.
        // setWillNotDraw(false) is needed for onDraw to be called. setup returns at once here
        // because the size is still zero.
        setFocusable(false); setClickable(false); setWillNotDraw(false)
        setup()
    }

    override fun onSizeChanged(nw: Int, nh: Int, ow: Int, oh: Int) {
        super.onSizeChanged(nw, nh, ow, oh)
        // All theme state is derived from the size, so it is rebuilt here, and a start() that
        // waited for a size runs now.
        w = nw.toFloat(); h = nh.toFloat(); setup(); start()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); start() }
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
    /**
     * Pausing while hidden means no ticks are posted for a view that cannot be seen.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) start() else stop()
    }

    /**
     * The running flag ensures only one ticker is posted at a time. Without a size, start does
     * nothing until onSizeChanged calls it again.
     */
    fun start() {
        if (running || w <= 0f || videoPlaying || visibility != VISIBLE) return
        running = true; handler.postDelayed(ticker, 33L)
    }
    /**
     * Removing the pending callback stops the loop at once. The running flag also makes a tick
     * already in progress return early.
     */
    fun stop() { running = false; handler.removeCallbacks(ticker) }

    /**
     * Each unit of dx adds 110 dp of drift, capped at ±420 dp, and each unit of dy adds 70 dp,
     * capped at ±300 dp. Up (dy < 0) multiplies speed by 1.28 and down by 0.8. For example, 2.5 ×
     * 1.28 = 3.2 is clamped to 2.6.
     */
    fun nudge(dx: Int, dy: Int) {
        driftX = (driftX + dx * 110f * density).coerceIn(-420f * density, 420f * density)
        driftY = (driftY + dy * 70f * density).coerceIn(-300f * density, 300f * density)
        speed = (speed * when { dy < 0 -> 1.28f; dy > 0 -> 0.8f; else -> 1f }).coerceIn(0.35f, 2.6f)
        flash = 1f
        if (!running) start()
    }

    // Rebuilds the state of the current theme for the current size.
    private fun setup() {
        // With no size yet there is nothing to lay out. onSizeChanged calls setup again once a
        // size exists.
        if (w <= 0f || h <= 0f) return
        when (themeIndex) {
            0 -> resetRain()
            1 -> resetGrid()
            2 -> resetWindows()
            3 -> resetBlobs()
            4 -> { typeTarget = codeLine(); typedLine.setLength(0) }
            // 26 nodes at random positions, with velocities of −32 to +31 dp/s horizontally and
            // −24 to +23 dp/s vertically.
            5 -> nodes = Array(26) {
                Node(rnd.nextFloat() * w, rnd.nextFloat() * h,
                    (rnd.nextInt(64) - 32f) * density, (rnd.nextInt(48) - 24f) * density,
                    Brand.TOKENS[rnd.nextInt(Brand.TOKENS.size)], rnd.nextInt(Brand.GLOW.size))
            }
            6 -> setupSite()
        }
    }

    private fun resetRain() {
        // One column per 86 dp, clamped to 6 to 22 columns. For example, 1920 px at density 2
        // gives 1920 / 172 = 11.16, so 11 columns centred at (i + 0.5) × w / 11.
        val n = (w / (86f * density)).toInt().coerceIn(6, 22)
        cols = Array(n) { i ->
            Col((i + 0.5f) * (w / n), rnd.nextFloat() * h,
                (60f + rnd.nextInt(150)) * density,
                rnd.nextInt(Brand.TOKENS.size), rnd.nextInt(Brand.GLOW.size))
        }
    }

    private fun resetGrid() {
        gridX = 0f; gridY = 0f
    }

    /**
     * Four windows, each 240 to 459 dp wide and 150 to 269 dp tall, with 4 to 7 generated code
     * lines. They start at random points chosen so that each window fits when the view is larger
     * than the window.
     */
    private fun resetWindows() {
        wins = Array(4) {
            val ww = (240f + rnd.nextInt(220)) * density; val wh = (150f + rnd.nextInt(120)) * density
            Win(rnd.nextFloat() * (w - ww), rnd.nextFloat() * (h - wh), ww, wh,
                (rnd.nextInt(56) - 28f) * density, (rnd.nextInt(40) - 20f) * density,
                Array(4 + rnd.nextInt(4)) { codeLine() })
        }
    }

    /**
     * Three blobs start at 22%, 50% and 78% of the width. Their heights are 52%, 74% and 30%,
     * because (i + 1) % 3 rotates the row offset.
     */
    private fun resetBlobs() {
        blobs = Array(3) { i ->
            Blob(w * (0.22f + i * 0.28f), h * (0.30f + ((i + 1) % 3) * 0.22f),
                (260f + rnd.nextInt(200)) * density,
                (rnd.nextInt(52) - 26f) * density, (rnd.nextInt(36) - 18f) * density, i)
        }
    }

    /**
     * Joins 3 to 6 random tokens with spaces.
     */
    private fun codeLine(): String =
        (0 until (3 + rnd.nextInt(4))).joinToString(" ") { Brand.TOKENS[rnd.nextInt(Brand.TOKENS.size)] }

    private var running = false
    /**
     * Each tick advances the animation by a fixed 0.033 s regardless of how late the post actually
     * ran. It re-posts itself only if step succeeded.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!running) return
            // Any exception ends the loop and is logged instead of re-posting every 33 ms. Because
            // running is reset, a later start can resume it.
            try { step(0.033f) } catch (e: Throwable) {
                running = false
                Log.w("TvLock", "أُوقفت خلفية الأكواد بعد خطأ", e); return
            }
            invalidate(); handler.postDelayed(this, 33L)
        }
    }

    private fun step(dt: Float) {
        clock += dt * speed
        // Decay per tick: after about one second (30 ticks), drift is 0.94^30 ≈ 0.16 of its value.
        // Flash falls below the draw threshold of 0.02 after about 37 ticks.
        driftX *= 0.94f; driftY *= 0.94f; flash *= 0.90f
        // Closes 2% of the gap to 1 on each tick. For example, speed 2.6 becomes 2.568 on the next
        // tick.
        speed += (1f - speed) * 0.02f
        when (themeIndex) {
            0 -> stepRain(dt)
            1 -> {
                val cell = 62f * density
                // The remainder keeps each offset within one cell, so the grid appears to scroll
                // endlessly. With a negative driftX, gridX can go below zero, and the draw code
                // starts one cell further left to cover that.
                gridY = (gridY + 46f * density * speed * dt) % cell
                gridX = (gridX + 46f * density * speed * dt + driftX * dt) % cell
            }
            2 -> stepWindows(dt)
            3 -> stepBlobs(dt)
            4 -> {
                // 18 × speed × 0.033 is below 2 even at speed 2.6 (about 1.54). In practice one
                // character is added per tick.
                val chars = (18f * speed * dt).toInt().coerceAtLeast(1)
                repeat(chars) {
                    // Once the line is complete, each remaining pass has a 1-in-90 chance to start
                    // a new random line from empty.
                    if (typedLine.length < typeTarget.length) typedLine.append(typeTarget[typedLine.length])
                    else if (clock > 0f && rnd.nextInt(90) == 0) { typeTarget = codeLine(); typedLine.setLength(0) }
                }
            }
            // Nodes bounce rather than wrap. The velocity flips when a node leaves the bounds, and
            // the clamp on the next line pulls it back so it cannot stay outside.
            5 -> nodes.forEach {
                it.x += (it.vx * speed + driftX * 0.45f) * dt; it.y += (it.vy * speed + driftY * 0.45f) * dt
                if (it.x < 0f || it.x > w) it.vx = -it.vx
                if (it.y < 0f || it.y > h) it.vy = -it.vy
                it.x = it.x.coerceIn(0f, w); it.y = it.y.coerceIn(0f, h)
            }
            6 -> stepSite(dt)
        }
    }

    /**
     * Columns fall at their own speed plus half of driftY, and drift sideways by 30% of driftX.
     */
    private fun stepRain(dt: Float) = cols.forEach { c ->
        c.y += (c.sp * speed + driftY * 0.5f) * dt
        c.x += driftX * 0.3f * dt
        // Once the head passes 40 dp below the bottom, it re-enters 40 dp above the top with a
        // fresh token and colour.
        if (c.y > h + 40f * density) { c.y = -40f * density; c.tok = rnd.nextInt(Brand.TOKENS.size); c.c = rnd.nextInt(Brand.GLOW.size) }
        if (c.x < 0f) c.x += w; if (c.x > w) c.x -= w
    }

    /**
     * Windows keep moving off-screen until they are a full window plus 60 dp beyond an edge. They
     * then reappear the same distance beyond the opposite edge.
     */
    private fun stepWindows(dt: Float) = wins.forEach { wn ->
        wn.x += (wn.vx * speed + driftX * 0.4f) * dt; wn.y += (wn.vy * speed + driftY * 0.4f) * dt
        val pad = wn.sw + 60f * density; val padH = wn.sh + 60f * density
        if (wn.x < -pad) wn.x = w + pad; if (wn.x > w + pad) wn.x = -pad
        if (wn.y < -padH) wn.y = h + padH; if (wn.y > h + padH) wn.y = -padH
    }

    /**
     * A blob wraps only once its whole radius is past an edge, so it never pops out while still
     * visible.
     */
    private fun stepBlobs(dt: Float) = blobs.forEach { b ->
        b.x += (b.vx * speed + driftX * 0.28f) * dt; b.y += (b.vy * speed + driftY * 0.28f) * dt
        if (b.x < -b.r) b.x = w + b.r; if (b.x > w + b.r) b.x = -b.r
        if (b.y < -b.r) b.y = h + b.r; if (b.y > h + b.r) b.y = -b.r
    }

    override fun onDraw(canvas: Canvas) {
        // While video plays, nothing is painted, not even the ground. The view stays transparent
        // over the video.
        if (videoPlaying) return
        fill.color = Brand.GROUND
        canvas.drawRect(0f, 0f, w, h, fill)
        when (themeIndex) {
            0 -> drawRain(canvas)
            1 -> drawGrid(canvas)
            2 -> drawWindows(canvas)
            3 -> drawBlobs(canvas)
            4 -> drawTyping(canvas)
            5 -> drawNodes(canvas)
            6 -> drawSite(canvas)
        }
        // Fades from accent at alpha 110 × flash at the top to transparent at 35% of the height.
        // The shader is cleared after use because fill is shared with the themes.
        if (flash > 0.02f) {
            fill.shader = LinearGradient(0f, 0f, 0f, h * 0.35f,
                Brand.alpha(Brand.ACCENT, (110 * flash).toInt()), 0, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h * 0.35f, fill); fill.shader = null
        }
    }

    /**
     * Each column draws its head at c.y and up to 13 trailing tokens every 44 dp above it. Drawing
     * stops once a token would be more than one step above the top.
     */
    private fun drawRain(canvas: Canvas) {
        val step = 44f * density
        for (c in cols) {
            var y = c.y; var i = 0
            while (y > -step && i < 14) {
                val tok = Brand.TOKENS[(c.tok + i) % Brand.TOKENS.size]
                // Alpha falls by 26 per step with a floor of 40. For example, i = 7 gives 33, so
                // it is drawn at 40. The head (i = 0) uses INK instead.
                val a = (215 - i * 26).coerceAtLeast(40)
                text.color = if (i == 0) Brand.INK else Brand.alpha(Brand.colorAt(c.c), a)
                canvas.drawText(tok, c.x, y, text); y -= step; i++
            }
            text.color = Brand.alpha(Brand.ACCENT, 150)
            // A small accent dot sits just below each head.
            canvas.drawText("·", c.x, c.y + step * 0.75f, text)
        }
    }

    private fun drawGrid(canvas: Canvas) {
        val cell = 62f * density
        // Starting one cell before the offset means the first line is at or left of zero even when
        // the offset is negative.
        val ox = -cell + gridX; val oy = -cell + gridY
        stroke.color = Brand.alpha(Brand.BLUE, 46)
        var x = ox; while (x < w + cell) { canvas.drawLine(x, 0f, x, h, stroke); x += cell }
        var y = oy; while (y < h + cell) { canvas.drawLine(0f, y, w, y, stroke); y += cell }
        // Each token draws from its own Random seeded by its index and this value. While the value
        // is unchanged, every frame picks the same cell and token, so tokens move with the grid
        // instead of flickering.
        val seed = (gridX / cell).toInt() + (gridY / cell).toInt() * 31
        repeat(26) { i ->
            val r = Random((i * 977 + seed).toLong())
            val cx = r.nextInt((w / cell).toInt().coerceAtLeast(1)) * cell + gridX
            val cy = r.nextInt((h / cell).toInt().coerceAtLeast(1)) * cell + gridY
            text.color = Brand.alpha(Brand.colorAt(i), 120 + r.nextInt(90))
            canvas.drawText(Brand.TOKENS[r.nextInt(Brand.TOKENS.size)], cx + 6f * density, cy - 6f * density, text)
        }
    }

    private fun drawWindows(canvas: Canvas) = wins.forEach { wn ->
        box.color = Brand.alpha(Brand.ACCENT, 90)
        fill.color = Brand.alpha(Brand.SURFACE, 150)
        canvas.drawRect(wn.x, wn.y, wn.x + wn.sw, wn.y + wn.sh, fill)
        canvas.drawRect(wn.x, wn.y, wn.x + wn.sw, wn.y + wn.sh, box)
        canvas.drawLine(wn.x, wn.y + 26f * density, wn.x + wn.sw, wn.y + 26f * density, box)
        for (d in 0 until 3) { fill.color = Brand.alpha(Brand.BRIGHT, 170); canvas.drawCircle(wn.x + 14f * density + d * 14f * density, wn.y + 13f * density, 4f * density, fill) }
        small.color = Brand.alpha(Brand.MUTED, 210)
        wn.lines.forEachIndexed { i, ln -> canvas.drawText(ln, wn.x + 12f * density, wn.y + 52f * density + i * 22f * density, small) }
    }

    /**
     * Each blob is a radial gradient from colour at alpha 130 in the centre to transparent at its
     * radius.
     */
    private fun drawBlobs(canvas: Canvas) {
        for (b in blobs) {
            fill.shader = RadialGradient(b.x, b.y, b.r,
                intArrayOf(Brand.alpha(Brand.colorAt(b.c), 130), Brand.alpha(Brand.colorAt(b.c), 0)),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(b.x, b.y, b.r, fill)
        }
        fill.shader = null
        // The seed changes each time clock × 3 crosses an integer, so the 22 scattered tokens jump
        // to new spots about three times per clock unit and stay fixed in between.
        val frame = (clock * 3).toLong()
        val r = Random(frame)
        repeat(22) {
            val x = r.nextFloat() * w; val y = r.nextFloat() * h
            text.color = Brand.alpha(Brand.INK, 30 + r.nextInt(60))
            canvas.drawText(Brand.TOKENS[r.nextInt(Brand.TOKENS.size)], x, y, text)
        }
    }

    /**
     * Five context lines are stacked 46 dp apart above the typed line, which sits at 30% of the
     * height.
     */
    private fun drawTyping(canvas: Canvas) {
        val x = 70f * density; val y = h * 0.30f
        small.color = Brand.alpha(Brand.MUTED, 130)
        // A fixed seed gives the same five context lines on every frame.
        val srnd = Random(42)
        repeat(5) { i ->
            canvas.drawText((0 until 4).joinToString(" ") { Brand.TOKENS[srnd.nextInt(Brand.TOKENS.size)] }, x, y - (5 - i) * 46f * density, small)
        }
        text.color = Brand.INK
        canvas.drawText(typedLine.toString(), x, y, text)
        val tw = text.measureText(typedLine.toString())
        // The cursor is shown when clock × 1.6 truncates to an even number, so it toggles every
        // 0.625 clock units.
        if ((clock * 1.6f).toInt() % 2 == 0) {
            fill.color = Brand.ACCENT
            canvas.drawRect(x + tw + 6f * density, y - 26f * density, x + tw + 9f * density, y + 6f * density, fill)
        }
    }

    private fun drawNodes(canvas: Canvas) {
        val linkD = 320f * density
        stroke.color = Brand.alpha(Brand.BLUE, 60)
        // Every pair is tested, which is 325 pairs for 26 nodes. Pairs closer than 320 dp are
        // linked.
        for (i in nodes.indices) for (j in i + 1 until nodes.size) {
            val d = Math.hypot((nodes[i].x - nodes[j].x).toDouble(), (nodes[i].y - nodes[j].y).toDouble()).toFloat()
            // Link alpha falls linearly with distance. For example, at half the link distance, 70
            // × 0.5 = 35.
            if (d < linkD) { stroke.color = Brand.alpha(Brand.ACCENT, (70 * (1f - d / linkD)).toInt().coerceIn(0, 70)); canvas.drawLine(nodes[i].x, nodes[i].y, nodes[j].x, nodes[j].y, stroke) }
        }
        for (n in nodes) {
            fill.color = Brand.alpha(Brand.colorAt(n.c), 200); canvas.drawCircle(n.x, n.y, 3.5f * density, fill)
            text.color = Brand.alpha(Brand.INK, 190); canvas.drawText(n.tok, n.x + 8f * density, n.y - 6f * density, text)
        }
    }

    private val SITE_LINES = arrayOf(
        "const express = require('express');", "app.get('/api/health', (req, res) => {",
        "  res.json({ ok: true });", "});", "await db.connect({ encrypt: false });",
        "const rows = await db.query(sql);", "if (rows.length === 0) return null;",
        "export default function App() {", "  return <Layout title=\"Exams\" />;",
        "const map = new Map();", "for (const [k, v] of map) {", "  console.log(k, v);",
        "}", "async function boot() { await migrate(); }",
        "SELECT i.code, COUNT(x.id) FROM items i",
        "LEFT JOIN links x ON x.item_id = i.id",
        "GROUP BY i.code ORDER BY i.code;",
        "docker compose up -d --build", "git commit -m \"fix: gate crash\"",
        "chmod 644 /var/www/index.html", "pm2 start server.js -i 5", "pm2 list",
        "nginx -t", "set -euo pipefail", "const PORT = process.env.PORT || 3000;",
        "app.listen(PORT, () => boot());"
    )

    /**
     * Unlike the other themes, theme 6 is laid out in fractions of the view size. Its text sizes
     * scale with the width against the 1920 px reference.
     */
    private fun setupSite() {
        if (w <= 0f || h <= 0f) return

        val us = unitScale()
        // Enough lines to fill about twice the height. For example, at 1920 × 1080, 2160 / 23.575
        // = 91.6, which truncates to 91 lines per column. There are at least 12.
        val depthLines = ((h * 2f) / (23.575f * us)).toInt().coerceAtLeast(12)

        val colColors = intArrayOf(
            Brand.alpha(Brand.ACCENT, (87 * SITE_CODE_FADE).toInt()),
            Brand.alpha(Brand.BLUE, (77 * SITE_CODE_FADE).toInt()),
            Brand.alpha(Brand.VIOLET, (71 * SITE_CODE_FADE).toInt()),
            Brand.alpha(Brand.ACCENT, (56 * SITE_CODE_FADE).toInt()),
        )
        val swimPeriods = floatArrayOf(54f, 72f, 63f, 88f)
        // Each phase is a fraction of its column's period, so the columns start at different
        // points in their scroll. For example, 18 / 72 starts the second column a quarter of the
        // way in.
        val swimPhases = floatArrayOf(0f, 18f / 72f, 31f / 63f, 9f / 88f)
        siteCols = Array(4) { i ->
            SiteCol(
                colColors[i],
                Array(depthLines) { SITE_LINES[rnd.nextInt(SITE_LINES.size)] },
                swimPeriods[i], swimPhases[i]
            )
        }

        // Three fixed cards. In the second and third, reverse flips the wave, so those cards move
        // and rotate in the opposite phase to the first.
        siteWins = arrayOf(
            SiteWin(0.0248f, 0.15f, 0.1313f, 0.123f,
                -1.6f, 1.2f, 0.014f, -0.03f, 44f, false,
                arrayOf("\$ pm2 list", "exam-platform  cluster", "5 online   0% cpu")),
            SiteWin(0.8469f, 0.737f, 0.1104f, 0.123f,
                1.4f, -1.1f, -0.012f, 0.03f, 56f, true,
                arrayOf("SELECT TOP 1 *", "FROM Exams;", "2049   Trial exam")),
            SiteWin(0.0794f, 0.52f, 0.0969f, 0.1031f,
                -1.6f, 1.2f, 0.014f, -0.03f, 62f, true,
                arrayOf("\$ nginx -t", "syntax is ok", "test is successful")),
        )

        siteBlobs = arrayOf(
            SiteBlob(Brand.ACCENT, -0.12f, -0.356f, 0.29f,
                0.07f, 0.05f, 1.0f, 1.14f, 28f),
            SiteBlob(Brand.VIOLET, 0.652f, 0.04f, 0.24f,
                -0.06f, 0.06f, 1.06f, 1f, 36f),
            SiteBlob(Brand.BLUE, 0.3f, 0.538f, 0.21f,
                -0.05f, -0.05f, 1.1f, 1f, 32f),
        )

        // Both grid offsets are reset so the theme-6 grid starts aligned. The shared fields may
        // hold values left over from theme 1.
        gridX = 0f; gridY = 0f

        siteCodePaint.textSize = 11.5f * us
        siteWinPaint.textSize = 11f * us
    }

    /**
     * The vertical scroll ignores speed and moves one 68-unit cell per 24 units of dt. Only the
     * horizontal offset reacts to drift.
     */
    private fun stepSite(dt: Float) {
        val cell = 68f * unitScale()
        gridY = (gridY + (cell / 24f) * dt) % cell
        gridX = (gridX + driftX * 0.25f * dt) % cell
    }

    /**
     * The order sets the layering: glows at the back, then the grid, then the code columns, with
     * the cards on top.
     */
    private fun drawSite(canvas: Canvas) {
        drawSiteBlobs(canvas)
        drawSiteGrid(canvas)
        drawSiteCode(canvas)
        drawSiteWins(canvas)
    }

    // Smoothstep ping-pong between 0 and 1 over the given period.
    private fun wave(period: Float): Float {
        // For example, with period 44 and clock 66, u = 1.5 mirrors to 0.5, which gives 0.5. At
        // clock 11, u = 0.25 gives 0.15625. The motion eases in and out at each end.
        var u = clock / period % 2f
        if (u >= 1f) u = 2f - u
        return u * u * (3f - 2f * u)
    }

    private fun drawSiteBlobs(canvas: Canvas) {
        val baseAlpha = intArrayOf(56, 46, 41)
        // Each glow reaches full transparency at its stop (66% to 70% of the radius). It stays
        // clear from there to the edge.
        val stops = floatArrayOf(0.66f, 0.68f, 0.7f)
        for (i in siteBlobs.indices) {
            val b = siteBlobs[i]
            val p = wave(b.period)
            val x = (b.fx + b.tx * p) * w
            val y = (b.fy + b.ty * p) * h
            // Radius is scaled by the width only and floored at 1 px, because a RadialGradient
            // needs a positive radius.
            val r = (b.fr * (b.s0 + (b.s1 - b.s0) * p) * w).coerceAtLeast(1f)
            siteFill.shader = RadialGradient(x, y, r,
                intArrayOf(Brand.alpha(b.c, baseAlpha[i]), 0, 0),
                floatArrayOf(0f, stops[i], 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(x, y, r, siteFill)
            siteFill.shader = null
        }
    }

    private fun drawSiteGrid(canvas: Canvas) {
        val us = unitScale()
        val cell = 68f * us
        siteLine.strokeWidth = (1f * us).coerceAtLeast(1f)
        siteLine.color = Brand.alpha(Brand.ACCENT, 18)
        // The line loops start at the offset, which may be negative, and step until past the edge.
        var xx = gridX
        while (xx < w) { canvas.drawLine(xx, 0f, xx, h, siteLine); xx += cell }
        var yy = gridY
        while (yy < h) { canvas.drawLine(0f, yy, w, yy, siteLine); yy += cell }
    }

    private fun drawSiteCode(canvas: Canvas) {
        if (siteCols.isEmpty()) return
        val us = unitScale()
        val lineHeight = 23.575f * us
        val padding = 8f * us
        val columnWidth = w / 4f
        siteCodePaint.shader = null
        var col = 0
        while (col < 4) {
            val c = siteCols[col]
            val left = col * columnWidth
            // The colour and its alpha are split because the per-line alpha is set separately as
            // maxAlpha × fade. Setting color first and alpha after keeps the RGB value.
            val rgb = c.color and 0x00ffffff
            val maxAlpha = (c.color ushr 24) and 0xff
            siteCodePaint.color = rgb
            val spanY = c.lines.size * lineHeight
            // Scrolls up by one full span per period, with the phase as a start offset. For
            // example, if clock / period + phase = 2.25, startY = −0.25 × spanY.
            val startY = -(((clock / c.period + c.phase) % 1f) * spanY)
            var copy = 0
            // Two copies are drawn back to back, so when the first scrolls up past the top, the
            // second fills below it with no gap.
            while (copy < 2) {
                val startOffset = copy * spanY
                var y = startY + startOffset
                var i = 0
                while (i < c.lines.size) {
                    // Lines more than one line-height outside the view are skipped.
                    if (y > -lineHeight && y < h + lineHeight) {
                        val edgeStart = h * 0.16f
                        val edgeEnd = h * 0.20f
                        // Alpha ramps in over the top 16% and out over the bottom 20% of the
                        // height. For example, at h = 1080, a line at y = 86.4 has fade 86.4 /
                        // 172.8 = 0.5.
                        val fade = when {
                            y < edgeStart -> y / edgeStart
                            y > h - edgeEnd -> (h - y) / edgeEnd
                            else -> 1f
                        }.coerceIn(0f, 1f)
                        val alpha = (maxAlpha * fade).toInt().coerceIn(0, 255)
                        // Lines with alpha 3 or below are not drawn.
                        if (alpha > 3) {
                            siteCodePaint.alpha = alpha
                            canvas.drawText(c.lines[i], left + padding, y, siteCodePaint)
                        }
                    }
                    y += lineHeight
                    i++
                }
                copy++
            }
            col++
        }
        siteCodePaint.shader = null
        // Resets the alpha because siteCodePaint keeps its last per-line alpha between frames.
        siteCodePaint.alpha = 255
    }

    private fun drawSiteWins(canvas: Canvas) {
        val us = unitScale()
        val textSize = 11f * us
        val lineGap = 21.45f * us
        for (card in siteWins) {
            // p runs from 0 to 1 with the wave, or from 1 to 0 when reversed. Position, travel and
            // rotation all interpolate with it.
            val p = if (card.reverse) 1f - wave(card.period) else wave(card.period)
            val cx = (card.fx + card.fw / 2f) * w + card.tx * w * p
            val cy = (card.fy + card.fh / 2f) * h + card.ty * h * p
            val cardW = card.fw * w
            val cardH = card.fh * h
            val angle = card.r0 + (card.r1 - card.r0) * p
            // The save count lets restoreToCount undo this card's translate and rotate. Without
            // it, the next card would be drawn inside this card's transform.
            val count = canvas.save()
            canvas.translate(cx, cy)
            // Rotating about the card centre (angle in degrees) is why the card is then drawn from
            // −half to +half.
            canvas.rotate(angle)
            val left = -cardW / 2f
            val top = -cardH / 2f
            val right = cardW / 2f
            val bottom = cardH / 2f
            val radius = 14f * us
            // Vertical gradient from alpha 79 at the top to alpha 38 at the bottom of the same
            // colour. It is cleared right after drawing, because siteFill is shared with the
            // glows.
            siteFill.shader = LinearGradient(
                0f, top, 0f, bottom,
                intArrayOf(Brand.alpha(0xFF090F18.toInt(), 79), Brand.alpha(0xFF090F18.toInt(), 38)),
                null,
                Shader.TileMode.CLAMP
            )
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, siteFill)
            siteFill.shader = null
            siteLine.strokeWidth = (0.667f * us).coerceAtLeast(1f)
            siteLine.color = Brand.alpha(Brand.ACCENT, 25)
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, siteLine)

            val headerHeight = 23.67f * us
            val textX = left + 13f * us
            var dotX = left + 11f * us
            siteFill.color = Brand.alpha(Brand.ACCENT, 87)
            repeat(3) {
                canvas.drawCircle(dotX, top + headerHeight / 2f, 3.5f * us, siteFill)
                dotX += 10f * us
            }
            siteLine.color = Brand.alpha(0xffffffff.toInt(), 11)
            canvas.drawLine(left, top + headerHeight, right, top + headerHeight, siteLine)

            siteText.typeface = siteWinPaint.typeface
            siteText.textSize = siteWinPaint.textSize
            siteText.color = Brand.alpha(Brand.ACCENT, 79)
            // The first line sits below the header, with a gap of 11 units plus 1.4 times the text
            // size.
            var y = top + headerHeight + 11f * us + textSize * 1.4f
            for (line in card.lines) {
                canvas.drawText(line, textX, y, siteText)
                y += lineGap
            }
            canvas.restoreToCount(count)
        }
    }

    /**
     * Returns the clock truncated to an integer, which is animation time scaled by speed rather
     * than a count of drawn frames.
     */
    fun getFrames(): Int = clock.toInt()
}
