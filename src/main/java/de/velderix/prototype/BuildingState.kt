/*
 * Holds an immutable snapshot of one building, filled from a JSON object. parse reads every field
 * except recipe with get methods, which throw JSONException when a key is missing or has the wrong
 * type. recipe is optional and defaults to the construction drone.
 */
package de.velderix.prototype

import org.json.JSONObject

/** State of one building in a slot. */
data class BuildingState(
    val id: Int,
    val slot: Int,
    val type: String,
    val level: Int,
    val enabled: Boolean,
    val priority: Int,
    val status: String,
    /** Production recipe; defaults to the construction drone. */
    val recipe: String = "construction_drone",
) {
    companion object {
        fun parse(j: JSONObject) = BuildingState(
            id = j.getInt("id"),
            slot = j.getInt("slot"),
            type = j.getString("type"),
            level = j.getInt("level"),
            enabled = j.getBoolean("enabled"),
            priority = j.getInt("priority"),
            status = j.getString("status"),
            recipe = j.optString("recipe", "construction_drone"),
        )
    }
}
