/*
 * Fetches server state, renders it, then reports the refresh.
 */
package de.velderix.prototype

internal suspend fun MainActivity.refreshState() {
    render(api().request("state"))
    status.text = "Serverbestand aktualisiert."
}
