/*
 * Fetches server state and renders it; unlike the PvP refresh, reopens no panel.
 */
package de.velderix.prototype

internal suspend fun MainActivity.refreshTerritory() {
    render(api().request("state"))
}
