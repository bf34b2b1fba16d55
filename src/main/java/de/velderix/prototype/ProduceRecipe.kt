/*
 * Sets a building's recipe on the server, redraws that slot's panel, then shows confirmation.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun MainActivity.produceRecipe(building: BuildingState, recipe: String, slot: Int) {
    mutate("buildings/${building.id}/recipe", JSONObject().put("recipe", recipe))
    showBuildingPanel(slot)
    gameFeedback("Produktion vom Server bestätigt.")
}
