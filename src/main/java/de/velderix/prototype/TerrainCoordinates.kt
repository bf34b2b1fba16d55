/*
 * Converts between latitude/longitude and flat local metres around a fixed reference point, using
 * metres per degree scaled by the reference latitude's cosine; y grows southward, and covered
 * tests a fixed bounding box.
 */
package de.velderix.prototype

import kotlin.math.cos

object TerrainCoordinates {
    fun x(longitude: Double): Float =
        ((longitude - 9.945) * 111_320 * cos(Math.toRadians(49.72))).toFloat()

    fun y(latitude: Double): Float =
        ((49.72 - latitude) * 111_320).toFloat()

    fun longitude(x: Float): Double =
        x / (111_320 * cos(Math.toRadians(49.72))) + 9.945

    fun latitude(y: Float): Double =
        49.72 - y / 111_320.0

    fun covered(latitude: Double, longitude: Double): Boolean =
        latitude in 49.68..49.76 &&
            longitude in 9.88..10.01
}
