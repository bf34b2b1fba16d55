/*
 * Renders freshly fetched server state, then reopens the PvP HQ view.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun MainActivity.refreshPvpHq() {
    render(api().request("state") as JSONObject)
    openPvpHq()
}
