/*
 * Builds an immutable snapshot from a JSON object, failing with IllegalArgumentException unless
 * economy_version is 2; demo is true only when player.mode equals "demo".
 */
package de.velderix.prototype

import org.json.JSONObject

internal data class IndustryState(val drive: Long, val demo: Boolean, val site: SiteState?) {
    companion object {
        fun parse(j: JSONObject): IndustryState {
            require(j.getInt("economy_version") == 2) { "Spielversion nicht unterstützt. Bitte App aktualisieren." }
            return IndustryState(j.getLong("drive"), j.getJSONObject("player").getString("mode") == "demo", j.optJSONObject("site")?.let(SiteState::parse))
        }
    }
}
