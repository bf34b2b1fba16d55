/*
 * Caches the rendered terrain in an off-screen RGB_565 bitmap and re-renders it only when the
 * terrain object, view size, centre or span changes. clear() recycles the bitmap and resets the
 * cache.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

class TerrainBackdrop {
    private var bitmap: Bitmap? = null
    private var source: OsmTerrain? = null
    private var key = emptyList<Number>()

    fun draw(
        terrain: OsmTerrain?,
        canvas: Canvas,
        context: Context,
        width: Int,
        height: Int,
        latitude: Double,
        longitude: Double,
        span: Float
    ) {
        // Without terrain or with a zero size, nothing is drawn at all, not even the cached
        // bitmap.
        if (terrain == null || width <= 0 || height <= 0) return
        val nextKey = listOf<Number>(width, height, latitude, longitude, span)
        // Terrain is compared by identity and the other values by list equality.
        val changed = source !== terrain || nextKey != key || bitmap == null
        // This is also true when no bitmap exists yet, since a null size differs from any width.
        val allocationChanged = bitmap?.width != width || bitmap?.height != height
        if (allocationChanged) {
            clear()
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        }
        if (changed || allocationChanged) {
            val target = bitmap!!
            Canvas(target).also { layer ->
                layer.drawColor(0xFF25333C.toInt())
                terrain.draw(layer, context, width, height, latitude, longitude, span)
            }
            source = terrain
            key = nextKey
        }
        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }

    /**
     * Resetting source and key forces the next draw to re-render.
     */
    fun clear() {
        bitmap?.recycle()
        bitmap = null
        source = null
        key = emptyList()
    }
}
