/*
 * Resends the pending request, then reloads and renders state; it fails when nothing is pending.
 */
package de.velderix.prototype

internal suspend fun MainActivity.confirmPending() {
    if (pending() == null) throw IllegalStateException("Keine ausstehende Anfrage.")
    sendPending()
    status.text = "Anfrage bestätigt. Bestand wird aktualisiert."
    render(api().request("state"))
}
