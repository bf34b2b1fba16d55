/*
 * Holds one site's snapshot parsed from JSON: coordinates, inventory amounts, power figures,
 * buildings and optional sections kept as raw JSONObjects. The parse factory reads the core keys
 * with get calls, so a missing id, coordinate, inventory, power, capacity or buildings key throws
 * JSONException. Drones, territories, claim_at_position and the optional sections fall back to 0,
 * an empty list, false or null.
 */
package de.velderix.prototype

import org.json.JSONObject

data class SiteState(
    val id: Int,
    val latitude: Double,
    val longitude: Double,
    val iron: Long,
    val steel: Long,
    val capacity: Int,
    val generation: Int,
    val demand: Int,
    val used: Int,
    val buildings: List<BuildingState>,
    val builders: Long = 0,
    val fighters: Long = 0,
    val territories: List<JSONObject> = emptyList(),
    val boost: JSONObject? = null,
    val combat: JSONObject? = null,
    val claimAtPosition: Boolean = false,
    val pvp: JSONObject? = null,
    val research: JSONObject? = null,
) {
    companion object {
        /**
         * The inventory and power objects are looked up again for each field, and buildings are
         * mapped element by element through BuildingState.parse, so one malformed building fails
         * the whole parse.
         */
        fun parse(j: JSONObject) = SiteState(
            id = j.getInt("id"),
            latitude = j.getDouble("latitude"),
            longitude = j.getDouble("longitude"),
            iron = j.getJSONObject("inventory").getLong("iron_ore"),
            steel = j.getJSONObject("inventory").getLong("steel"),
            capacity = j.getInt("capacity"),
            generation = j.getJSONObject("power").getInt("generation"),
            demand = j.getJSONObject("power").getInt("demand"),
            used = j.getJSONObject("power").getInt("used"),
            buildings = j.getJSONArray("buildings").let { a -> (0 until a.length()).map { BuildingState.parse(a.getJSONObject(it)) } },
            builders = j.getJSONObject("inventory").optLong("construction_drone", 0),
            fighters = j.getJSONObject("inventory").optLong("combat_drone", 0),
            territories = j.optJSONArray("territories")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList(),
            boost = j.optJSONObject("boost"),
            combat = j.optJSONObject("combat"),
            claimAtPosition = j.optBoolean("claim_at_position"),
            pvp = j.optJSONObject("pvp"),
            research = j.optJSONObject("research"),
        )
    }
}
