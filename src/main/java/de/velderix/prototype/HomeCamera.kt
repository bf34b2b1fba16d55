/*
 * Decides when automatic centering may move the home viewport. fallback() centers only before any
 * fix and before any touch. location() centers on the first fix, and once more on the first fresh
 * fix. interact() or center() sets touched, which ends all automatic recentering for this object.
 */
package de.velderix.prototype

/** Tracks whether the home map is centered around a fix or user-directed motion. */
class HomeCamera {
    private var positioned = false
    private var freshPositioned = false
    private var touched = false
    val viewport = MapViewport(0f, 0f, 1_100f, 500_000f)

    /** Centers on a fallback position until a fix arrives or the user moves the map. */
    fun fallback(latitude: Double, longitude: Double) {
        if (!positioned && !touched) {
            viewport.center(latitude, longitude)
        }
    }

    /** The first fix and the first fresh fix center the camera, unless the user has moved the map. */
    fun location(latitude: Double, longitude: Double, fresh: Boolean) {
        // Example: a stale first fix centers the map. A later fresh fix centers again, and any fix
        // after that does not.
        if (!touched && (!positioned || (fresh && !freshPositioned))) {
            viewport.center(latitude, longitude)
        }
        positioned = true
        if (fresh) freshPositioned = true
    }

    fun interact() { touched = true }

    fun center(latitude: Double, longitude: Double) {
        touched = true
        viewport.center(latitude, longitude)
    }
}
