/*
 * Draws small animated overlays for combat, construction, production and defense, centred on a
 * point and scaled by radius r. Each call translates the canvas to the point, draws one kind and
 * restores the canvas. When animations are enabled and the view is on screen with no detail panel
 * present, it then schedules another invalidate in 50 ms, so each redraw advances the animation.
 * With system animations off, time is pinned to a single value and a still frame is drawn.
 */
package de.velderix.prototype

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class WorldEffects {
    /**
     * Shared by all kinds, so every branch that changes style or alpha sets it back to fill or
     * opaque before the next draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(view: View, c: Canvas, x: Float, y: Float, r: Float, kind: Kind) {
        val animationsEnabled = ValueAnimator.areAnimatorsEnabled()
        // Seconds within a repeating 12 s cycle, e.g. an uptime of 25 300 ms gives 1.3.
        val time = if (animationsEnabled) {
            (SystemClock.uptimeMillis() % 12_000) / 1_000f
        } else {
            0.6f
        }
        c.save()
        c.translate(x, y)
        paint.style = Paint.Style.FILL
        when (kind) {
            Kind.COMBAT -> {
                val bob = sin(time * 1.8f) * r * 0.12f
                val ownX = -r * 0.55f
                val enemyX = r * 0.55f
                paint.color = 0x447F3C29
                c.drawCircle(0f, 0f, r * 0.68f, paint)
                drawDrone(view, c, r, ownX, -r * 0.26f + bob, GameStyle.cyan)
                drawDrone(view, c, r, enemyX, r * 0.12f - bob, GameStyle.gold)
                // shot sweeps 0 to 1 about every 1.43 s. The cyan bolt moves from own to enemy
                // drone, the gold one the reverse, and the orange ring grows with it.
                val shot = (time * 0.7f) % 1f
                paint.color = GameStyle.cyan
                c.drawRect(ownX + (enemyX - ownX) * shot - r * 0.09f, -r * 0.18f,
                    ownX + (enemyX - ownX) * shot + r * 0.09f, -r * 0.13f, paint)
                paint.color = GameStyle.gold
                c.drawRect(enemyX - (enemyX - ownX) * shot - r * 0.09f, r * 0.10f,
                    enemyX - (enemyX - ownX) * shot + r * 0.09f, r * 0.15f, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = max(2f, r * 0.035f)
                paint.color = 0xFFF3AE59.toInt()
                c.drawCircle(r * 0.30f, -r * 0.15f, r * (0.08f + 0.12f * shot), paint)
                paint.style = Paint.Style.FILL
            }
            Kind.CONSTRUCTION -> {
                // The drone swings left and right on a cosine with a 2π-second period, trailing a
                // translucent beam down to r·0.30.
                val armX = cos(time) * r * 0.48f
                val armY = -r * 0.38f + sin(time) * r * 0.12f
                paint.color = 0x4459EBFF
                c.drawRect(armX - r * 0.08f, armY, armX + r * 0.08f, r * 0.30f, paint)
                drawDrone(view, c, r, armX, armY, GameStyle.cyan)
                paint.color = GameStyle.gold
                repeat(3) { c.drawRect(-r * 0.30f + it * r * 0.24f, r * 0.20f,
                    -r * 0.15f + it * r * 0.24f, r * 0.32f, paint) }
            }
            Kind.DEFENSE -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = max(2f, r * 0.025f)
                paint.color = 0x6659E5E4
                c.drawCircle(0f, 0f, r * 0.85f, paint)
                paint.style = Paint.Style.FILL
                repeat(3) { drone ->
                    val angle = time * 0.5f + drone * 2.0944f
                    drawDrone(view, c, r, cos(angle) * r * 0.85f, sin(angle) * r * 0.65f, GameStyle.cyan)
                }
            }
            Kind.PRODUCTION -> {
                val pulse = 0.6f + sin(time * 2f) * 0.4f
                paint.color = GameStyle.cyan
                // pulse spans 0.2 to 1.0, so alpha spans 131 to 255.
                paint.alpha = (100 + 155 * pulse).toInt()
                repeat(3) { c.drawRect(-r * 0.25f + it * r * 0.2f, r * 0.25f,
                    -r * 0.15f + it * r * 0.2f, r * 0.32f, paint) }
                paint.alpha = 255
            }
        }
        c.restore()
        // The tag lookup stops the redraw loop while any view tagged gameDetailPanel is in the
        // hierarchy.
        if (animationsEnabled && view.isShown && view.windowVisibility == View.VISIBLE &&
            view.rootView.findViewWithTag<View>("gameDetailPanel") == null
        ) {
            view.postInvalidateDelayed(50)
        }
    }

    private fun drawDrone(view: View, c: Canvas, r: Float, x: Float, y: Float, color: Int) {
        // Only whether color equals GameStyle.gold is passed on; any other colour is drawn the
        // same way.
        DefenseArt.drone(view.context, c, x, y, r * 0.65f, color == GameStyle.gold)
    }

    enum class Kind { COMBAT, CONSTRUCTION, PRODUCTION, DEFENSE }
}
