/*
 * Draws a centred row of five-pointed stars, one per input slot, each filled by its state colour,
 * with an optional character over each star. Callers set count, which resets every slot to
 * pending, then mark slots OK or ERR as input arrives. markErr also starts a damped horizontal
 * shake through translationX. onDraw treats any slot missing from states as pending.
 */
package com.mivibex.tvlock

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * صف نجوم يمثّل خانات الرمز:
 *   • لون العلامة = بانتظار الإدخال
 *   • أخضر        = صحيح
 *   • أحمر        = خطأ (مع هزّة خفيفة)
 */
class StarRowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Negative values become 0. The states list is rebuilt to the new length, and the view is
     * re-measured and redrawn.
     */
    var count: Int = 6
        set(value) { field = value.coerceAtLeast(0); states = MutableList(field) { State.PENDING }; requestLayout(); invalidate() }

    /** رموز تُرسم فوق كل نجمة. */
    var glyphs: String = ""
        set(value) { field = value; invalidate() }

    enum class State { PENDING, OK, ERR }
    /**
     * The starting size matches the default count of 6.
     */
    private var states = MutableList(6) { State.PENDING }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT; color = 0xFF000000.toInt()
    }

    /**
     * This also zeroes the shake offset and the view's translationX.
     */
    fun reset() { for (i in states.indices) states[i] = State.PENDING; shakeX = 0f; translationX = 0f; invalidate() }
    fun markOk(i: Int) { if (i in states.indices) states[i] = State.OK; invalidate() }
    /**
     * An out-of-range index still redraws and shakes the view.
     */
    fun markErr(i: Int) { if (i in states.indices) states[i] = State.ERR; invalidate(); shake() }
    fun markAllOk() { for (i in states.indices) states[i] = State.OK; invalidate() }

    private var shakeX = 0f
    private fun shake() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 420
            addUpdateListener {
                val p = it.animatedValue as Float
                // sin over 6π gives three full swings, damped linearly from 26 px to 0 as p goes
                // from 0 to 1.
                shakeX = Math.sin(p * Math.PI * 6).toFloat() * (1 - p) * 26f
                translationX = shakeX
            }
        }.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // ارتفاع ثابت؛ العرض كامل عند EXACTLY وإلا بقدر ما تحتاجه النجوم
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Example: at density 2 with count 6, colW is 208 and gap is 32, so need = 1248 + 192 =
        // 1440 and h = 256.
        val colW = dp(104); val gap = dp(16)
        // A count of 0 still asks for one column of width.
        val need = colW * count.coerceAtLeast(1) + gap * count
        val h = colW + dp(24)
        setMeasuredDimension(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) w else minOf(w, need), h,
        )
    }

    private val starPath = Path()

    override fun onDraw(canvas: Canvas) {
        if (count <= 0) return
        val gap = dp(14)
        // Each star gets the smaller of 104dp and an equal share of the width left after padding
        // and 14dp gaps.
        val avail = width - paddingLeft - paddingRight - gap * (count - 1)
        val size = minOf(dp(104).toFloat(), avail / count.toFloat())
        val total = count * size + gap * (count - 1)
        // Half of the unused width goes on the left, so the row stays centred.
        var startX = (width - total) / 2f
        val cy = height / 2f
        val r = size / 2f
        for (i in 0 until count) {
            val cx = startX + r
            // Scaling the radius by 0.86 leaves a margin inside each cell.
            buildStarPath(canvas, cx, cy, r * 0.86f)
            fill.color = when (states.getOrElse(i) { State.PENDING }) {
                State.PENDING -> COLOR_PENDING; State.OK -> COLOR_OK; State.ERR -> COLOR_ERR
            }
            canvas.drawPath(starPath, fill)
            if (glyphs.length > i) {
                text.textSize = r * 0.86f * 0.82f
                // drawText places the baseline at y, so the glyph is pushed down by about a third
                // of its size.
                val asc = text.textSize * 0.34f     // تقريب لتوسيط الرمز عمودياً
                canvas.drawText(glyphs[i].toString(), cx, cy + asc, text)
            }
            startX += size + gap
        }
    }

    private fun buildStarPath(canvas: Canvas, cx: Float, cy: Float, rOuter: Float) {
        starPath.reset()
        val rInner = rOuter * 0.44f
        // The ten vertices alternate outer and inner radius, 36° apart, starting straight up at
        // -90°.
        for (p in 0 until 10) {
            val rr = if (p % 2 == 0) rOuter else rInner
            val a = -Math.PI / 2 + p * Math.PI / 5
            val x = cx + rr * Math.cos(a).toFloat()
            val y = cy + rr * Math.sin(a).toFloat()
            if (p == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()
    }

    /**
     * The result is truncated toward zero, not rounded.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val COLOR_OK = 0xFF3FD07A.toInt()
        const val COLOR_ERR = 0xFFE8453C.toInt()
        val COLOR_PENDING = Brand.ACCENT
    }
}
