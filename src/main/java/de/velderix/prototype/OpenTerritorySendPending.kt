/*
 * Sends the pending request directly, without first checking that one exists.
 */
package de.velderix.prototype

internal suspend fun MainActivity.sendPendingTerritory() {
    sendPending()
}
