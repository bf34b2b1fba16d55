/*
 * Asks the server for attackable territories near a location fix and lists each as a button that
 * opens the attack choice for it.
 */
package de.velderix.prototype

import android.location.Location
import org.json.JSONObject

internal suspend fun MainActivity.showPvpTargets(fix: Location) {
    val payload = api().request("pvp/nearby", JSONObject().put("position", PositionReader.payload(fix)))
    val targets = payload.getJSONArray("targets")
    val panel = GamePanel(this, "Außenfelder in der Nähe")
    // An empty list still opens the panel, showing only this notice instead of buttons.
    if (targets.length() == 0) panel.text("Keine angreifbaren Außenfelder im Umkreis von 2 km.")
    for (index in 0 until targets.length()) {
        val target = targets.getJSONObject(index)
        panel.button("${target.optString("owner")} · ${target.optInt("distance_m")} m · ${target.optInt("garrison")} Verteidiger") {
            choosePvp(target.getInt("territory_id"), false)
        }
    }
}
