/*
 * Fetches server state and renders it; unlike the PvP refresh, reopens no panel.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun MainActivity.refreshTerritory() {
    render(api().request("state") as JSONObject)
}
