/*
 * Sends a demolish for the building's id, redraws the slot panel, then tells the player the slot
 * is free again.
 */
package de.velderix.prototype

import org.json.JSONObject

suspend fun MainActivity.demolishBuilding(b: BuildingState, slot: Int) {
    mutate("buildings/${b.id}/demolish", JSONObject())
    showBuildingPanel(slot)
    gameFeedback("Gebäude abgerissen. Bauplatz ist frei.")
}
