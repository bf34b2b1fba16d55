/*
 * Fetches server state, renders it, then reports the refresh.
 */
package de.velderix.prototype

internal suspend fun MainActivity.refreshState() {
    val state = api().request("state")
    render(state)
    status.text = "Serverbestand aktualisiert."
}
