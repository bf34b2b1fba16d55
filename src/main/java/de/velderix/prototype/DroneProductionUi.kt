/*
 * Adds one construction-drone card and one combat-drone card for a building to a panel and later
 * rebinds them to a new site state. add wires each card's click to the caller's select callback
 * with that card's recipe.
 */
package de.velderix.prototype

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Fügt die Auswahlkarten für die Drohnenproduktion in ein Panel ein und aktualisiert sie.
 */
object DroneProductionUi {
    fun add(panel: GamePanel, site: SiteState, building: BuildingState, catalog: JSONObject, select: (String) -> Unit) {
        // The order of this list sets the order of the cards, construction first.
        listOf("construction_drone", "combat_drone").forEach { recipe ->
            val card = DroneProductionCard(panel.body.context, building.id, recipe, catalog).apply {
                isFocusable = true
                setOnClickListener { select(recipe) }
            }
            card.bind(site)
            panel.body.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GameStyle.dp(panel.body.context,178)).apply { topMargin = GameStyle.dp(panel.body.context,10) })
        }
        panel.text("Dauerproduktion · Stahl wird pro Takt verbraucht.", 12, GameStyle.muted)
    }

    /**
     * Walks the whole view tree depth-first and rebinds every card it finds, so cards nested in
     * layouts are reached as well.
     */
    fun refresh(view: View, site: SiteState) {
        if (view is DroneProductionCard) view.bind(site)
        else if (view is ViewGroup) for (i in 0 until view.childCount) refresh(view.getChildAt(i), site)
    }
}
