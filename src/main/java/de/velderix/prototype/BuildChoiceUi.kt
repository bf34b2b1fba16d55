/*
 * Adds build cards to a panel and reaches them again later through the view tree. add creates a
 * card and binds it straight away. setBusy and refresh walk any view hierarchy depth first and
 * pass the call to each card they find.
 */
package de.velderix.prototype

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

object BuildChoiceUi{
    fun add(panel:GamePanel,type:String,name:String,definition:JSONObject,catalog:JSONObject,site:SiteState,drive:Long,action:()->Unit){
        val context=panel.body.context
        val card=BuildChoiceCard(context,type,name,definition,catalog,action)
        card.bind(site,drive)
        panel.body.addView(card,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=GameStyle.dp(context,12)})
    }

    /**
     * A card matches the first branch, so the walk never goes into a card's own children.
     */
    fun setBusy(view:View,busy:Boolean){
        if(view is BuildChoiceCard) view.setBusy(busy)
        else if(view is ViewGroup) (0 until view.childCount).forEach{setBusy(view.getChildAt(it),busy)}
    }

    fun refresh(view:View,site:SiteState,drive:Long){
        if(view is BuildChoiceCard) view.bind(site,drive)
        else if(view is ViewGroup) (0 until view.childCount).forEach{refresh(view.getChildAt(it),site,drive)}
    }
}
