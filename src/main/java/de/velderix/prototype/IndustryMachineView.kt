/*
 * Draws a building's machine from a sprite sheet with three columns and two rows, as a square cell
 * centered at the top over a dark fill. An optional row of twelve small blocks runs along the
 * bottom. While running and system animations are enabled, one block lights in turn and the view
 * schedules its own redraws, but only while it is shown in a visible window.
 */
package de.velderix.prototype

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

class IndustryMachineView(
    context: Context,
    private val type: String,
    private val showLine: Boolean = true
) : View(context) {
    var running = false
        set(value) { field = value; invalidate() }

    private val art: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.industry_sprites_v1)
    private val pixels = Paint().apply { isFilterBitmap = false }
    private val paint = Paint()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The cell for index is in column index % 3 and row index / 3. Unknown types reuse cell 3.
        val index = when(type){"mine"->1;"solar"->2;"steelworks"->3;"warehouse","base"->0;"drone_factory","weapons_factory"->4;else->3}
        val cw = art.width / 3; val ch = art.height / 2
        paint.color = 0xFF10212B.toInt(); c.drawRect(0f, 0f, w, h, paint)
        val side = minOf(w, h); c.drawBitmap(art, Rect((index % 3) * cw, (index / 3) * ch, (index % 3 + 1) * cw, (index / 3 + 1) * ch), RectF((w - side) / 2f, 0f, (w + side) / 2f, side), pixels)
        val animate = running && ValueAnimator.areAnimatorsEnabled()
        // The lit block advances every 160 ms and cycles through 0 to 11. A value of -1 lights no
        // block.
        val lit = if (animate) (SystemClock.uptimeMillis() / 160 % 12).toInt() else -1
        val d = resources.displayMetrics.density
        if (showLine) repeat(12) { i ->
            paint.color = if (i == lit) GameStyle.cyan else 0xFF36545F.toInt()
            val x = w / 2 + (i - 6) * 12 * d; c.drawRect(x, h - 9 * d, x + 7 * d, h - 6 * d, paint)
        }
        // Redrawing every 100 ms, faster than the 160 ms step, keeps each step from being missed.
        // The loop stops once the view is not running, hidden, or its window is invisible.
        if (animate && isShown && windowVisibility == VISIBLE) postInvalidateDelayed(100)
    }
}
