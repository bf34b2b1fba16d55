/*
 * Every 15 seconds while not busy, calls AutoStepSync.runIfDue and redraws the step status; only
 * cancellation ends it.
 */
package de.velderix.prototype

import kotlinx.coroutines.delay

/** Prüft periodisch in der App, ob ein Tagesabgleich fällig ist. */
internal suspend fun MainActivity.autoStepLoop() {
    while (true) {
        if (!busy) {
            AutoStepSync.runIfDue(this)
            renderStepAutoStatus()
        }
        delay(15000)
    }
}
