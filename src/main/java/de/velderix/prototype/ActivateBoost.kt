/*
 * Activates the site boost with an empty body, then updates the status line.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun MainActivity.activateBoost(site: SiteState) {
    mutate("sites/${site.id}/boost", JSONObject())
    status.text = "Wirtschaftsboost aktiviert."
}
