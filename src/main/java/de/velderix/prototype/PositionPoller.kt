/*
 * Every 10 seconds, with location permission and nothing busy, stores a fresh position and redraws
 * the site.
 */
package de.velderix.prototype

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/** Aktualisiert die Standortdaten leise, sobald die Berechtigung vorhanden ist. */
internal suspend fun MainActivity.positionPoller() {
    try {
        while (true) {
            if (PositionReader(this).permitted() && !busy) {
                try {
                    lastLocation = readPosition(5000)
                    renderSite()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    world.invalidate()
                }
            }
            delay(10000)
        }
    } finally {
        world.cancelHold()
    }
}
