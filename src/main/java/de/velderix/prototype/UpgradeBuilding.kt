/*
 * Sends an upgrade for the building's id, redraws the slot panel, then tells the player it
 * finished.
 */
package de.velderix.prototype

import org.json.JSONObject

suspend fun MainActivity.upgradeBuilding(b: BuildingState, slot: Int) {
    mutate("buildings/${b.id}/upgrade", JSONObject())
    showBuildingPanel(slot)
    gameFeedback("Ausbau abgeschlossen.")
}
