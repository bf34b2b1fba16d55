/*
 * Fetches server state, renders it, then reports the refresh.
 */
package de.velderix.prototype

private suspend fun MainActivity.refreshState() {
    val state = api().request("state")
    render(state)
    status.text = "Serverbestand aktualisiert."
}
