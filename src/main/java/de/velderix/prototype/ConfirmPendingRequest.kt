/*
 * Does the same send-and-redraw as sendPendingAndRefresh, then shows the player a confirmation.
 */
package de.velderix.prototype

suspend fun MainActivity.confirmPendingRequest(slot: Int) {
    sendPending()
    showBuildingPanel(slot)
    gameFeedback("Anfrage bestätigt.")
}
