/*
 * add appends a card for one building to the panel body with a 10 dp top margin. refresh walks a
 * view tree depth-first and rebinds every IndustryBuildingCard it finds without descending into
 * it.
 */
package de.velderix.prototype

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONObject

object IndustryBuildingUi {
    fun add(panel: GamePanel, site: SiteState, b: BuildingState, catalog: JSONObject) {
        panel.body.addView(IndustryBuildingCard(panel.body.context, b.id, catalog, site),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = GameStyle.dp(panel.body.context, 10) })
    }
    fun refresh(view: View, site: SiteState) {
        when {
            view is IndustryBuildingCard -> view.bind(site); view is ViewGroup -> for (i in 0 until view.childCount) refresh(view.getChildAt(i), site)
        }
    }
}
