/*
 * Builds a vertical card that offers one building type for construction. It shows a machine
 * picture, the name and an effect line chosen by type, then steel and drive costs read from the
 * definition, a stock line, a build button and a hidden progress bar. bind compares costs with the
 * site's steel and the given drive, and setBusy records busy state; both end in updateButton,
 * which sets the button's enabled state, label and progress bar from affordable, busy and
 * requested. In init the button is enabled before any bind, so bind must run before the card is
 * shown for affordability to take effect.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject

class BuildChoiceCard(
    context:Context,
    type:String,
    name:String,
    private val definition:JSONObject,
    catalog:JSONObject,
    action:()->Unit
):LinearLayout(context){
    private val idleLabel=name+" bauen"
    private val button:Button
    private val progress=ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal).apply{
        isIndeterminate=true
        visibility=GONE
        contentDescription="Bauanfrage läuft"
    }
    private val stock=label("",12f,GameStyle.muted)
    private var affordable=false
    private var busy=false
    private var requested=false

    init{
        orientation=VERTICAL
        background=GameStyle.panel(context,true)
        setPadding(dp(12),dp(10),dp(12),dp(10))

        val head=LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL}
        head.addView(IndustryMachineView(context,type,false),LayoutParams(dp(104),dp(104)))
        head.addView(LinearLayout(context).apply{
            orientation=VERTICAL
            setPadding(dp(10),0,0,0)
            addView(label(name,19f,GameStyle.text).apply{typeface=Typeface.DEFAULT_BOLD})
            // Falls back to 60 seconds when the catalog has no tick_seconds.
            val tick=catalog.optInt("tick_seconds",60)
            // Any type not listed, including unknown ones, gets the drone-factory text.
            val effect=when(type){
                "solar" -> "+${definition.optInt("generation")} Leistung\nIndustrie versorgen"
                "warehouse" -> "+${definition.optInt("capacity")} Platz je Ressource\nVorräte lagern"
                "mine" -> {
                    // optInt yields 0 when the output object lacks the resource key.
                    val output=definition.optJSONObject("output")
                    "${output?.optInt("iron_ore")} Eisenerz / $tick s\nRohstoff fördern"
                }
                "steelworks" -> {
                    val output=definition.optJSONObject("output")
                    "${output?.optInt("steel")} Stahl / $tick s\nEisenerz verarbeiten"
                }
                "weapons_factory" -> "Waffentechnik & Panzerung\nDrohnen verbessern"
                else -> "Bau- & Kampfdrohnen\nDrohnen fertigen"
            }
            addView(label(effect,13f,GameStyle.muted))
        },LayoutParams(0,LayoutParams.WRAP_CONTENT,1f))
        addView(head)

        val costs=LinearLayout(context).apply{gravity=Gravity.CENTER_VERTICAL}
        // false draws the steel row and true the drive row; each row gets weight 1, so the two
        // share the width equally.
        listOf(false,true).forEach{drive->
            costs.addView(LinearLayout(context).apply{
                gravity=Gravity.CENTER_VERTICAL
                addView(BuildCostIcon(context,drive),LayoutParams(dp(22),dp(22)))
                // getInt throws JSONException if the definition lacks the steel or drive cost.
                addView(label(" ${definition.getInt(if(drive)"drive" else "steel")} ${if(drive)"Antrieb" else "Stahl"}",14f,GameStyle.text))
            },LayoutParams(0,LayoutParams.WRAP_CONTENT,1f))
        }
        addView(costs)
        addView(stock)

        button=Button(context).apply{
            text=idleLabel
            isAllCaps=false
            setTextColor(GameStyle.cyan)
            background=GameStyle.button(context,true)
            minHeight=dp(52)
            setOnClickListener{
                if(isEnabled){
                    // Marks this card as the one that started the request, so only it shows the
                    // in-progress label and bar while busy.
                    requested=true
                    action()
                }
            }
        }
        addView(button,LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT))
        addView(progress,LayoutParams(LayoutParams.MATCH_PARENT,dp(4)))
    }

    private fun dp(value:Int)=GameStyle.dp(context,value)

    private fun label(value:String,size:Float,color:Int)=TextView(context).apply{
        text=value
        textSize=size
        setTextColor(color)
        setPadding(0,dp(3),0,dp(3))
    }

    fun bind(site:SiteState,drive:Long){
        // Clamped at zero so a surplus doesn't count as missing: cost 50 with 30 on site gives 20,
        // and 80 on site gives 0.
        val missingSteel=(definition.getLong("steel")-site.steel).coerceAtLeast(0)
        val missingDrive=(definition.getLong("drive")-drive).coerceAtLeast(0)
        affordable=missingSteel==0L&&missingDrive==0L
        updateButton()
        // When unaffordable, only the shortfalls are joined, e.g. "Es fehlen: 20 Stahl · 5
        // Antrieb".
        stock.text=if(affordable)"Bereit · ${site.steel} Stahl · $drive Antrieb vorhanden"
                   else "Es fehlen: ${listOfNotNull(if(missingSteel>0)"$missingSteel Stahl" else null,if(missingDrive>0)"$missingDrive Antrieb" else null).joinToString(" · ")}"
        stock.setTextColor(if(affordable)GameStyle.muted else GameStyle.gold)
    }

    fun setBusy(value:Boolean){
        busy=value
        // Ending busy clears requested, so in the next busy phase this card shows "Bitte warten …"
        // unless clicked again.
        if(!busy) requested=false
        updateButton()
    }

    private fun updateButton(){
        // Busy disables every card, not just the requesting one, so no second build can start.
        button.isEnabled=affordable&&!busy
        button.alpha=if(button.isEnabled)1f else .45f
        button.text=when{
            busy&&requested -> "Wird gebaut …"
            busy -> "Bitte warten …"
            else -> idleLabel
        }
        progress.visibility=if(busy&&requested)VISIBLE else GONE
    }
}
