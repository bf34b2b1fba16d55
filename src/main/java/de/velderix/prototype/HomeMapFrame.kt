/*
 * Converts latitude and longitude to pixels through TerrainCoordinates, around the center (x, y),
 * with span world units across the view width. Both axes scale by width / span, so distances keep
 * their proportions. fit() builds a frame that holds every given location inside fixed fractions
 * of the view.
 */
package de.velderix.prototype

import kotlin.math.max

/** Geographic mapping for the fitted home map. */
data class HomeMapFrame(
    val x: Float,
    val y: Float,
    val span: Float
) {
    fun point(latitude: Double, longitude: Double, width: Int, height: Int): Pair<Float, Float> =
        width / 2f + (TerrainCoordinates.x(longitude) - x) * width / span to
            height / 2f + (TerrainCoordinates.y(latitude) - y) * width / span

    companion object {
        /** Fits the given locations into the map, falling back to a default point when there are none. */
        fun fit(locations: List<Pair<Double, Double>>, width: Int, height: Int): HomeMapFrame {
            val safe = locations.ifEmpty { listOf(49.7382114 to 9.9580531) }
            val xs = safe.map { TerrainCoordinates.x(it.second) }
            val ys = safe.map { TerrainCoordinates.y(it.first) }
            // The horizontal spread is set to fill 64% of the width.
            val horizontal = (xs.max() - xs.min()) / 0.64f
            // The vertical spread is converted to width-based units so it fills 24% of the height.
            // With width 1000, height 2000 and a y spread of 100, this gives 100 × 1000 / 480 ≈
            // 208. coerceAtLeast(1) avoids division by zero.
            val vertical = (ys.max() - ys.min()) * width.coerceAtLeast(1) /
                (height.coerceAtLeast(1) * 0.24f)
            // The span never drops below 1,100 units, so a single location or close points still
            // show surrounding area.
            val span = max(1_100f, max(horizontal, vertical))
            // Lowering the center y by 3% of the height, in world units, draws the fitted
            // locations 3% of the height below the middle: 60 px on a 2000 px view.
            return HomeMapFrame(
                (xs.min() + xs.max()) / 2f,
                (ys.min() + ys.max()) / 2f - height * 0.03f * span / width.coerceAtLeast(1),
                span, )
        }
    }
}
