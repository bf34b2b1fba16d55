/*
 * Draws the defense scene backdrop and drone sprites onto a Canvas from two drawable resources.
 * Each is decoded on first use at half resolution and cached in the object for later calls. Both
 * draws share one Paint with filtering and antialiasing off, so the pixel art scales with hard
 * edges.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/** Pixelgrafik für Verteidigungsszene und Drohnen. */
object DefenseArt {
    private var scene: Bitmap? = null
    private var drones: Bitmap? = null
    private val pixels = Paint().apply {
        isFilterBitmap = false
        isAntiAlias = false
    }

    fun backdrop(context: Context, c: Canvas, dest: RectF) {
        // inSampleSize 2 halves each dimension, and inScaled false skips density scaling.
        val art = scene ?: BitmapFactory.Options().run {
            inScaled = false
            inSampleSize = 2
            BitmapFactory.decodeResource(context.resources, R.drawable.defense_outpost_v1, this)
        }.also { scene = it }
        // Mittig zuschneiden, damit das Seitenverhältnis des Ziels erhalten bleibt.
        val scale = dest.width() / dest.height()
        // For a 200x100 destination the scale is 2, so a 400x400 image yields a 400x200 source
        // band centred vertically.
        val sourceHeight = minOf(art.height, (art.width / scale).toInt())
        val sourceWidth = minOf(art.width, (art.height * scale).toInt())
        val source = Rect(
            (art.width - sourceWidth) / 2,
            (art.height - sourceHeight) / 2,
            (art.width + sourceWidth) / 2,
            (art.height + sourceHeight) / 2,
        )
        c.drawBitmap(art, source, dest, pixels)
    }

    fun drone(
        context: Context,
        c: Canvas,
        cx: Float,
        cy: Float,
        size: Float,
        enemy: Boolean = false,
    ) {
        val art = drones ?: BitmapFactory.Options().run {
            inScaled = false
            inSampleSize = 2
            BitmapFactory.decodeResource(context.resources, R.drawable.defense_drones_v1, this)
        }.also { drones = it }
        val half = art.width / 2
        // The sheet holds two frames side by side: the left half is the own drone and the right
        // half is the enemy.
        val source = Rect(if (enemy) half else 0, 0, if (enemy) art.width else half, art.height)
        // Draws a square of side size centred on cx, cy.
        c.drawBitmap(art, source, RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2), pixels)
    }
}
