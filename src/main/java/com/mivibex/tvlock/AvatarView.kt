/*
 * Decodes a drawable once when the view is built. On each draw it clips the canvas to the largest
 * circle centred in the view, stretches the whole bitmap into that circle's bounding square, and
 * then strokes an outline ring in Brand.ACCENT.
 */
package com.mivibex.tvlock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * يرسم صورة الصانع داخل إطار دائري بحدٍّ بلون Brand.ACCENT.
 */
class AvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val bmp: Bitmap? =
        BitmapFactory.decodeResource(resources, R.drawable.ali_avatar)
    private val clip = android.graphics.Path()
    private val src = Rect()
    private val dst = RectF()
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Brand.ACCENT
        strokeWidth = 3f
    }

    override fun onDraw(canvas: Canvas) {
        // If decoding produced no bitmap, nothing is drawn, not even the ring.
        val b = bmp ?: return
        val size = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val r = size / 2f
        // Saving and restoring the canvas keeps the circular clip on the bitmap only, so the ring
        // drawn afterwards is not clipped.
        canvas.save()
        clip.reset()
        clip.addCircle(cx, cy, r, android.graphics.Path.Direction.CW)
        canvas.clipPath(clip)
        // The full bitmap is mapped into the square, so a non-square image is stretched, not
        // cropped.
        src.set(0, 0, b.width, b.height)
        dst.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawBitmap(b, src, dst, null)
        canvas.restore()
        // The radius is reduced by half the stroke width so the ring stays inside the clip circle.
        // For a 100 px view, r is 50 and the ring is centred at 48.5.
        canvas.drawCircle(cx, cy, r - ring.strokeWidth / 2f, ring)
    }
}
