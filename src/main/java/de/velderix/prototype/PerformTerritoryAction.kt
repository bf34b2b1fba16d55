/*
 * Submits a confirmed territory request for a site, adding a fresh position fix when a target is
 * set, then updates the territory message.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun MainActivity.performTerritoryAction(confirmed: JSONObject, site: SiteState) {
    if (confirmed.has("target")) {
        // A null industry counts as non-demo.
        val demo = industry?.demo == true
        if (!demo) {
            val fix = readPosition(5000L)
            lastLocation = fix
            confirmed.put("position", PositionReader.payload(fix))
        }
    }
    mutate("sites/${site.id}/territories", confirmed)
    territoryMessage?.text = "Baudrohne unterwegs! Dein Gebiet wird erschlossen."
}
