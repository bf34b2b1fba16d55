/*
 * Draws a three-step territory progress bar: a connecting line, numbered circles and labels
 * beneath. Setting phase updates the accessibility description and requests a redraw. onDraw maps
 * the same phase strings to a step index, so both when blocks must list the same phases.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class TerritoryProgressView(context: Context) : View(context) {
    var phase = "unclaimed"
        set(value) {
            field = value
            // An unknown phase falls back to step one here, as the else branch in onDraw does.
            contentDescription = when (value) {
                "preparing" -> "Schritt 2: Baudrohne erschließt das Gebiet"
                "active" -> "Schritt 3: Gebäude bauen"
                else -> "Schritt 1: Gebiet erschließen"
            }
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val step = when (phase) {
            "preparing" -> 1
            "active" -> 2
            else -> 0
        }
        val density = resources.displayMetrics.density
        val center = 24f * density
        paint.strokeWidth = 2f * density
        paint.color = GameStyle.muted
        c.drawLine(width / 6f, center, width * 5f / 6f, center, paint)
        listOf("Erschließen", "Drohne arbeitet", "Gebäude bauen").forEachIndexed { index, label ->
            val centerX = width * (index + 0.5f) / 3f
            // Circles up to and including the current step are cyan, but only the current step's
            // label is.
            paint.color = if (index <= step) GameStyle.cyan else GameStyle.muted
            c.drawCircle(centerX, center, 13f * density, paint)
            paint.color = GameStyle.background
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 14f * density
            c.drawText((index + 1).toString(), centerX, center + 5f * density, paint)
            paint.color = if (index == step) GameStyle.cyan else GameStyle.muted
            paint.textSize = 11f * density
            c.drawText(label, centerX, center + 32f * density, paint)
        }
    }
}
