/*
 * Sends whatever is pending, then redraws the building panel for the slot.
 */
package de.velderix.prototype

suspend fun MainActivity.sendPendingAndRefresh(slot: Int) {
    sendPending()
    showBuildingPanel(slot)
}
