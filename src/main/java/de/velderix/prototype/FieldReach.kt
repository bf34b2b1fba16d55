/*
 * Judges whether a target point lies within 100 m of the latest location fix. evaluate turns away
 * missing, cached, old or imprecise fixes, classify then weighs the fix accuracy against the
 * distance, and color maps each state to a style colour.
 */
package de.velderix.prototype

import android.location.Location
import android.os.SystemClock

object FieldReach {
    enum class State(val label: String) {
        UNKNOWN("GPS FEHLT"),
        STALE("GPS ALT"),
        UNCERTAIN("GPS PRÜFEN"),
        NEAR("ERREICHBAR"),
        FAR("ZU WEIT")
    }

    fun evaluate(fix: Location?, latitude: Double, longitude: Double): State {
        if (fix == null) return State.UNKNOWN
        if (fix.provider == "cached-display") return State.STALE
        val age = SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos
        // Fixes over 30 s old, or timestamped ahead of the clock, count as stale.
        if (age < 0L || age > 30_000_000_000L) return State.STALE
        if (!fix.hasAccuracy() || fix.accuracy > 50f) return State.UNCERTAIN
        val distance = FloatArray(1)
        Location.distanceBetween(
            fix.latitude,
            fix.longitude,
            latitude,
            longitude,
            distance
        )
        return classify(distance[0], fix.accuracy)
    }

    fun classify(distance: Float, accuracy: Float): State = when {
        // Example: 80 m away with 30 m accuracy is UNCERTAIN, since 110 > 100 and 50 ≤ 100.
        distance + accuracy <= 100f -> State.NEAR
        distance - accuracy > 100f -> State.FAR
        else -> State.UNCERTAIN
    }

    fun color(state: State): Int = when (state) {
        State.NEAR -> GameStyle.cyan
        State.UNCERTAIN -> GameStyle.gold
        else -> GameStyle.muted
    }
}
