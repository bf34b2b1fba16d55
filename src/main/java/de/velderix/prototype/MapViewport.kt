/*
 * A mutable map camera made of a centre in terrain coordinates and a span, which pan, zoom and
 * center adjust.
 */
package de.velderix.prototype

class MapViewport(
    var x: Float = TerrainCoordinates.x(9.9580531), var y: Float = TerrainCoordinates.y(49.7382114),
    var span: Float = 1_600f, private val maxSpan: Float = 16_000f,
) {
    /**
     * Dragging 100 px on a 1000 px-wide view at span 1600 moves the centre 160 units, against the
     * drag direction.
     */
    fun pan(dx: Float, dy: Float, width: Int) { if (width <= 0) return; x -= span * dx / width; y -= span * dy / width }
    fun zoom(factor: Float) { if (factor.isFinite() && factor > 0f) span = (span / factor).coerceIn(300f, maxSpan) }
    fun center(latitude: Double, longitude: Double) { x = TerrainCoordinates.x(longitude); y = TerrainCoordinates.y(latitude) }
}
