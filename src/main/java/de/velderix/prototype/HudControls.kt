/*
 * Builds HUD buttons. button creates a styled Android Button with a text label and an Icon
 * drawable above the text, and runs the given action on each click. Icon draws one of several
 * stroke-only pictograms on a 32 by 32 design grid and scales that grid to whatever bounds the
 * button gives it. Any kind string that matches no case falls back to an octagon with a circle and
 * two short vertical strokes.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.Button

object HudControls {
    /**
     * The title also becomes the contentDescription, so accessibility services read the same
     * label. Clearing backgroundTintList keeps the theme tint from recoloring the GameStyle
     * background, and clearing stateListAnimator removes the default press elevation animation.
     */
    fun button(context: Context, title: String, icon: String, action: () -> Unit): Button = Button(context).apply {
        text = title; contentDescription = title; isAllCaps = false; textSize = 10f; gravity = Gravity.CENTER
        setTextColor(GameStyle.cyan); backgroundTintList = null; background = GameStyle.button(context)
        minWidth = 0; minimumWidth = 0; minimumHeight = GameStyle.dp(context, 64)
        setPadding(2, GameStyle.dp(context, 5), 2, GameStyle.dp(context, 5))
        // setCompoundDrawables uses the drawable's bounds exactly as set, so the icon is fixed at
        // 27 dp square rather than its intrinsic size.
        setCompoundDrawables(null, Icon(icon).apply { setBounds(0, 0, GameStyle.dp(context, 27), GameStyle.dp(context, 27)) }, null, null)
        compoundDrawablePadding = GameStyle.dp(context, 3)
        stateListAnimator = null; setOnClickListener { action() }
    }

    class Icon(private val kind: String) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.6f; color = GameStyle.cyan }
        /**
         * Expects flat x,y pairs, so at least two values and an even count. The first pair starts
         * the path and each later pair adds a straight segment to it.
         */
        private fun line(canvas: Canvas, vararg points: Float) = canvas.drawPath(Path().apply {
            moveTo(points[0], points[1]); for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
        }, paint)
        override fun draw(canvas: Canvas) {
            canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            // After translating to the top-left of the bounds, scaling by size/32 maps design
            // units 0..32 onto the bounds. For example, 54 px bounds make each unit 1.6875 px, and
            // the 1.6 stroke width is scaled with them.
            canvas.scale(bounds.width() / 32f, bounds.height() / 32f)
            when (kind) {
                "home" -> { line(canvas,3f,15f,16f,4f,29f,15f); line(canvas,7f,13f,7f,28f,25f,28f,25f,13f); line(canvas,12f,28f,12f,17f,20f,17f,20f,28f) }
                "map" -> { line(canvas,3f,7f,11f,3f,21f,7f,29f,3f,29f,25f,21f,29f,11f,25f,3f,29f,3f,7f);line(canvas,11f,3f,11f,25f);line(canvas,21f,7f,21f,29f) }
                "gps" -> { line(canvas,3f,11f,3f,3f,11f,3f);line(canvas,21f,3f,29f,3f,29f,11f);line(canvas,29f,21f,29f,29f,21f,29f);line(canvas,11f,29f,3f,29f,3f,21f);line(canvas,16f,9f,23f,16f,16f,23f,9f,16f,16f,9f) }
                "industry" -> { line(canvas,4f,27f,4f,15f,12f,10f,12f,16f,20f,11f,20f,27f,4f,27f);line(canvas,23f,27f,23f,4f,28f,4f,28f,27f);line(canvas,8f,21f,16f,21f) }
                "move" -> line(canvas,14f,3f,23f,3f,18f,13f,26f,13f,10f,29f,14f,18f,6f,18f,14f,3f)
                "fields" -> { line(canvas,8f,3f,24f,3f,31f,16f,24f,29f,8f,29f,1f,16f,8f,3f);line(canvas,16f,9f,16f,23f);line(canvas,9f,16f,23f,16f) }
                "close" -> { line(canvas,8f,8f,24f,24f); line(canvas,24f,8f,8f,24f) }
                else -> { line(canvas,7f,4f,25f,4f,29f,8f,29f,24f,25f,28f,7f,28f,3f,24f,3f,8f,7f,4f);canvas.drawCircle(16f,16f,6f,paint);line(canvas,16f,1f,16f,7f);line(canvas,16f,25f,16f,31f) }
            }; canvas.restore()
        }
        /**
         * Alpha and the color filter go to the single shared paint, so every stroke of the icon
         * changes together.
         */
        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter; invalidateSelf() }
        /**
         * Translucent, because the strokes leave most of the bounds uncovered.
         */
        @Deprecated("Deprecated in Android") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
