/*
 * Draws an illustrative defense scene: backdrop, two count badges, a few bobbing drone icons per
 * side, a 24-segment strength bar and a status line. Setting `defenders` or `enemy` invalidates
 * the view, but `preview` and `pvp` take effect only on the next draw. While animators are enabled
 * and the view is shown, each draw schedules another one 80 ms later, and a time clock drives the
 * bobbing. All drawing shares one Paint, so each step sets the colour and style it needs, and
 * helpers leave their settings on it.
 */
package de.velderix.prototype

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

class DefenseView(context: Context) : View(context) {
    var defenders: Int = 0
        set(value) { field = value; invalidate() }
    var enemy: Int = 0
        set(value) { field = value; invalidate() }
    var preview: Boolean = false
    var pvp: Boolean = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun dp(value: Int) = GameStyle.dp(context, value).toFloat()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val animate = ValueAnimator.areAnimatorsEnabled()
        // Elapsed seconds cycling over 0 to 12. With animations disabled it stays 0, giving a
        // still frame and no re-post below.
        val clock = if (animate) (SystemClock.uptimeMillis() % 12_000L) / 1000f else 0f
        DefenseArt.backdrop(context, c, RectF(0f, 0f, w, h))
        drawBadge(c, w, dp(9), if (pvp) "EIGENE" else if (preview) "VORSCHAU" else "GARNISON", defenders.toString(), GameStyle.cyan)
        // Badge width is 0.31w, so this x leaves the same 9 dp gap from the right edge as the left
        // badge has from the left.
        drawBadge(c, w, w - 0.31f * w - dp(9), if (pvp) "GEGNER" else "NPC-WELLE", if (enemy <= 0 && !pvp) "?" else enemy.toString(), GameStyle.gold)

        val defensePoints = listOf(.20f to .48f, .32f to .60f, .16f to .68f, .42f to .48f, .42f to .72f)
        val attackPoints = listOf(.79f to .36f, .88f to .48f, .69f to .46f)
        // At most five defender and three attacker icons, placed at fractions of width and height.
        // 40 defenders still show five icons.
        defensePoints.take(defenders.coerceAtMost(defensePoints.size)).forEachIndexed { i, point ->
            val x = w * point.first + sin(clock * 0.6f + i) * dp(3)
            val y = h * point.second + sin(clock * 1.7f + i) * dp(3)
            paint.color = 0x55000000
            // Drop shadow just below each defender icon.
            c.drawOval(RectF(x - dp(17), y + dp(15), x + dp(17), y + dp(23)), paint)
            DefenseArt.drone(context, c, x, y, dp(61))
        }
        attackPoints.take(enemy.coerceAtMost(attackPoints.size)).forEachIndexed { i, point ->
            val x = w * point.first
            val y = h * point.second + sin(clock * 1.3f + i) * dp(2)
            DefenseArt.drone(context, c, x, y, dp(48), true)
        }
        if (defenders > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(1)
            paint.color = 0x8859E5E4.toInt()
            c.drawArc(RectF(w * .05f, h * .40f, w * .56f, h * .83f), 185f, 150f, false, paint)
            // Restores FILL because the shared paint would otherwise outline the HUD rectangles
            // drawn next.
            paint.style = Paint.Style.FILL
        }

        val hudY = h - dp(45)
        paint.color = 0xEB07151E.toInt(); c.drawRect(0f, hudY, w, h, paint)
        // `maxOf(1, …)` avoids dividing by zero when both counts are 0. Example: 3 defenders and 9
        // enemies give 0.25.
        val ratio = defenders / maxOf(1, defenders + enemy).toFloat()
        repeat(24) { i ->
            paint.color = when {
                // With ratio 0.25, segments 0 to 5 are cyan. The rest are gold if an enemy exists
                // and muted otherwise.
                i < ratio * 24 -> GameStyle.cyan
                enemy > 0 -> GameStyle.gold
                else -> GameStyle.muted
            }
            // 24 equal slots across the width minus 10 dp margins, each drawn 2 dp narrower to
            // leave gaps.
            val x = dp(10) + (w - dp(20)) * i / 24f
            c.drawRect(x, hudY + dp(7), x + (w - dp(20)) / 24f - dp(2), hudY + dp(12), paint)
        }
        // Order matters: pvp wins first, and an unknown enemy (0) is reported before an empty
        // garrison.
        val status = when {
            pvp -> "TRUPPENZAHL · TECHNIK ZÄHLT ZUSÄTZLICH"
            enemy == 0 -> "STÄRKE WIRD ABGEGLICHEN"
            defenders == 0 -> "STELLUNG UNBESETZT"
            defenders >= enemy -> "ABWEHRBEREIT · RESERVE EINPLANEN"
            else -> "VERSTÄRKUNG NÖTIG"
        }
        // Cyan only when a known enemy is matched or outnumbered. Every other case uses gold.
        drawText(c, status, w / 2, h - dp(12), 11, if (defenders >= enemy && enemy > 0) GameStyle.cyan else GameStyle.gold, Paint.Align.CENTER)
        // The description is rebuilt on every draw, so it follows the latest counts.
        contentDescription = if (pvp) "$defenders eigene Drohnen, $enemy gegnerische Drohnen. Bestätigte Truppenzahlen, keine Stärkeprognose."
            else "${if (preview) "Vorschau" else "Garnison"}: $defenders Verteidiger, $enemy angekündigte NPC-Angreifer. Illustrative Pixel-Art-Stellung; Symbole zeigen nicht jede einzelne Drohne."
        // Keep redrawing for the idle animation while the view is visible.
        if (animate && isShown && windowVisibility == VISIBLE) postInvalidateDelayed(80)
    }

    /**
     * Leaves style, alignment, size, colour and bold monospace typeface set on the shared paint
     * for later draws.
     */
    private fun drawText(c: Canvas, label: String, x: Float, y: Float, size: Int, color: Int, align: Paint.Align = Paint.Align.LEFT) {
        paint.style = Paint.Style.FILL
        paint.textAlign = align
        paint.textSize = dp(size)
        paint.color = color
        paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        c.drawText(label, x, y, paint)
    }

    /**
     * Dark panel from 9 dp to 60 dp high with a 3 dp accent stripe, a small muted title and a
     * large coloured value.
     */
    private fun drawBadge(c: Canvas, w: Float, x: Float, title: String, value: String, color: Int) {
        paint.color = 0xE6091822.toInt(); c.drawRect(x, dp(9), x + w * 0.31f, dp(60), paint)
        paint.color = color; c.drawRect(x, dp(9), x + dp(3), dp(60), paint)
        drawText(c, title, x + dp(10), dp(26), 10, GameStyle.muted)
        drawText(c, value, x + dp(10), dp(51), 23, color)
    }
}
