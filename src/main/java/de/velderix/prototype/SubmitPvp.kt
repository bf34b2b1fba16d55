/*
 * Sends a pvp_attack mutation with territory, troops and, if known, the position, then reopens the
 * PvP HQ.
 */
package de.velderix.prototype

import android.location.Location

internal suspend fun MainActivity.submitPvp(territory: Int, troops: Int, position: Location?) {
    val value = org.json.JSONObject().put("territory_id", territory).put("troops", troops)
    if (position != null) value.put("position", PositionReader.payload(position))
    mutate("pvp_attack", value)
    openPvpHq()
}
