/*
 * Sends the pending request directly, without first checking that one exists.
 */
package de.velderix.prototype

private suspend fun MainActivity.sendPendingTerritory() {
    sendPending()
}
