/*
 * Holds the interface palette, a dp-to-pixel helper and drawable factories. button() wraps a Bevel
 * in a RippleDrawable, while panel() returns a Bevel directly. Bevel is stateful: onStateChange
 * records the pressed, focused and enabled flags and requests a redraw. draw() then picks fill and
 * border colors from those flags and paints a corner-cut shape with a vertical gradient, an
 * outline and small edge ornaments.
 */
package de.velderix.prototype

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

/** Shared colors and surfaces for the game's interface. */
object GameStyle {
    val background = Color.rgb(7, 18, 25)
    val panel = Color.rgb(15, 34, 44)
    val border = Color.rgb(42, 72, 83)
    val text = Color.rgb(222, 238, 237)
    val muted = Color.rgb(137, 168, 178)
    val cyan = Color.rgb(70, 222, 225)
    val gold = Color.rgb(255, 192, 96)

    /**
     * Truncates toward zero: 18 dp at density 2.75 gives 49.5, stored as 49 px.
     */
    fun dp(context: Context, value: Int) =
        (value * context.resources.displayMetrics.density).toInt()

    fun button(context: Context, primary: Boolean = false): Drawable {
        // Primary buttons get a darker teal fill, a Cyan edge and the bright ornaments. Other
        // buttons use the Panel fill with the Border edge.
        val color = if (primary) Color.rgb(12, 82, 96) else panel
        return RippleDrawable(
            ColorStateList.valueOf(0x669569FF),
            Bevel(color, if (primary) cyan else border,
                context.resources.displayMetrics.density, primary), null)
    }

    fun panel(context: Context, accent: Boolean = false) =
        Bevel(panel, if (accent) cyan else border, context.resources.displayMetrics.density)

    /** Beveled, corner-cut surface that reacts to pressed, focused and enabled state. */
    class Bevel(private val fill: Int, private val edge: Int, private val scale: Float,
                private val bright: Boolean = false) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        // These flags default to an enabled, idle look until the first state change arrives.
        private var pressed = false
        private var focused = false
        private var enabled = true

        override fun isStateful() = true

        override fun onStateChange(state: IntArray): Boolean {
            pressed = state.contains(android.R.attr.state_pressed)
            // Hover counts as focus, so pointer hover and keyboard focus draw the same highlight.
            focused = state.contains(android.R.attr.state_focused) || state.contains(android.R.attr.state_hovered)
            enabled = state.contains(android.R.attr.state_enabled)
            invalidateSelf()
            return true
        }

        override fun draw(canvas: Canvas) {
            // Every edge is inset by one stroke width (scale, one dp), so the outline, which is
            // centered on the path, stays inside the bounds.
            val left = bounds.left + scale
            val top = bounds.top + scale
            val right = bounds.right - scale
            val bottom = bounds.bottom - scale
            val cut = scale * 9
            path.reset()
            // Only the top-left and bottom-right corners are cut diagonally, by 9 dp. The path
            // runs from the top edge clockwise, and the other two corners stay square.
            path.moveTo(left + cut, top); path.lineTo(right, top); path.lineTo(right, bottom - cut)
            path.lineTo(right - cut, bottom); path.lineTo(left, bottom); path.lineTo(left, top + cut)
            path.close()
            // Pressed wins over focused for the fill, and a pressed fill shows even when the
            // drawable is disabled.
            val active = if (pressed) Color.rgb(38, 49, 75)
            else if (focused) Color.rgb(23, 62, 73) else fill
            // Disabled wins over every other state for the border, followed by pressed, then
            // focused.
            val border = when {
                !enabled -> border
                pressed -> Color.rgb(149, 105, 255)
                focused -> Color.rgb(162, 250, 255)
                else -> edge
            }
            paint.style = Paint.Style.FILL
            // The gradient fades to three quarters of each channel at the bottom, so Panel (15,
            // 34, 44) ends at (11, 25, 33). It is rebuilt on each draw because top and bottom
            // follow the current bounds.
            paint.shader = LinearGradient(
                0f, top, 0f, bottom, active,
                Color.rgb(Color.red(active) * 3 / 4, Color.green(active) * 3 / 4,
                    Color.blue(active) * 3 / 4), Shader.TileMode.CLAMP)
            canvas.drawPath(path, paint)
            // The shader is cleared so the outline and ornaments draw in a solid color rather than
            // the gradient.
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = scale
            paint.color = border
            canvas.drawPath(path, paint)
            // Pixel ornaments along the edges.
            paint.style = Paint.Style.FILL
            // Bright surfaces keep Cyan ornaments except while pressed, when they take the pressed
            // border color.
            paint.color = if (bright && !pressed) cyan else border
            canvas.drawRect(left + cut, top, right - scale * 16, top + scale, paint)
            canvas.drawRect(left + scale * 3, top + scale * 13, left + scale * 4, bottom - scale * 13, paint)
            canvas.drawRect(right - scale * 24, bottom - scale * 3, right - scale * 14, bottom - scale * 2, paint)
            if (bright) canvas.drawRect(left + scale * 12, bottom - scale * 3, right - scale * 12, bottom - scale * 2, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Deprecated in Android")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }
}
