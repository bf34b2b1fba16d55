/*
 * Throws if nothing is pending; otherwise sends it and reopens the PvP HQ.
 */
package de.velderix.prototype

internal suspend fun MainActivity.sendPendingPvpHq() {
    pending() ?: error("Keine ausstehende Anfrage.")
    sendPending()
    openPvpHq()
}
