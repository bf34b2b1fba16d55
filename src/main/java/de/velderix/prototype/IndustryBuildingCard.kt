/*
 * Shows one building of a site as a card with a machine picture, a status line, an output line, an
 * input or explanation line, and stock bars. The constructor fixes the building id and the JSON
 * catalog, builds the views once, and calls bind. Each later bind looks the building up again by
 * id in the new SiteState and rewrites every text and bar. Production figures are the catalog's
 * per-level values multiplied by the building level, and output figures are also multiplied by an
 * active boost.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class IndustryBuildingCard(
    context: Context,
    private val buildingId: Int,
    private val catalog: JSONObject,
    initial: SiteState
) : LinearLayout(context) {
    /**
     * Used only to choose the machine type. first throws if initial has no building with
     * buildingId, so the card must be created from a state that contains it.
     */
    private val building = initial.buildings.first { it.id == buildingId }
    private val machine = IndustryMachineView(context, building.type)
    private val state = label(15f, GameStyle.cyan)
    private val output = label(20f, GameStyle.text)
    private val input = label(13f, GameStyle.muted)
    private val stock = label(13f, GameStyle.text)
    private val bars = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        background = GameStyle.panel(context, true)
        setPadding(GameStyle.dp(context, 12), GameStyle.dp(context, 12), GameStyle.dp(context, 12), GameStyle.dp(context, 12))
        addView(machine, LayoutParams(MATCH_PARENT, GameStyle.dp(context, 178)))
        addView(state); addView(output); addView(input); addView(stock); addView(bars)
        bind(initial)
    }

    private fun label(size: Float, color: Int) = TextView(context).apply {
        textSize = size; setTextColor(color); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        setPadding(0, GameStyle.dp(context, 5), 0, GameStyle.dp(context, 5))
    }

    fun bind(site: SiteState) {
        // If the building is no longer in the site, bind returns without changes and the last
        // shown values stay on screen.
        val live = site.buildings.firstOrNull { it.id == buildingId } ?: return
        val definition = catalog.getJSONObject("buildings").getJSONObject(live.type)
        // The boost counts only when a boost object exists and its active flag is true; otherwise
        // it is 1. An active boost with multiplier 3 gives 3, and an active boost without a
        // multiplier gives 1.
        val boost = site.boost?.takeIf { it.optBoolean("active") }?.optInt("multiplier", 1) ?: 1
        // The base, warehouse and weapons_factory types never animate, even while running.
        machine.running = live.status == "running" && live.type !in listOf("base", "warehouse", "weapons_factory")
        state.text = when (live.status) {
            "running" -> if (live.type == "base" || live.type == "warehouse") "LAGER BEREIT" else if (live.type == "weapons_factory") "FORSCHUNG VERFÜGBAR" else "PRODUKTION LÄUFT"
            "power" -> "STROM FEHLT"; "storage" -> "LAGER VOLL"; "territory" -> "GEBIET BLOCKIERT"
            "input" -> "EISENERZ FEHLT"; "paused" -> "PAUSIERT"; else -> "BEREIT"
        }
        state.setTextColor(if (live.status == "running") GameStyle.cyan else GameStyle.gold)
        // Falls back to 60 seconds when the catalog has no tick_seconds. The value labels the
        // per-tick amounts shown below.
        val tick = catalog.optInt("tick_seconds", 60)
        // A warehouse with catalog capacity 500 at level 2 shows +1000. A solar plant with
        // generation 10 at level 3 under boost 2 shows 60.
        output.text = when (live.type) {
            "base" -> "${site.capacity} PLATZ JE ROHSTOFF"; "warehouse" -> "+${definition.getInt("capacity") * live.level} PLATZ JE RESSOURCE"
            "solar" -> "${definition.optInt("generation") * live.level * boost} LEISTUNG"; "weapons_factory" -> "DROHNENFORSCHUNG"
            else -> "${quantities(definition, live, "output", boost)} / $tick s"
        }
        input.text = when (live.type) {
            "base" -> "Gemeinsames Lager aller aktiven Gebiete"; "warehouse" -> "Gemeinsam verfügbar: ${site.capacity} je Ressource\nAktiv nur bei gesichertem Gebiet und eingeschaltetem Lager"
            "solar" -> "Strom für deine Industrie" + if (boost > 1) " · Boost ×$boost" else ""
            "weapons_factory" -> "Forschungstempo ×${live.level} · unbegrenzte Stufen"
            else -> {
                // quantities returns an empty string when there is no input object, and that
                // becomes null. The boost note exists only above ×1. filterNotNull drops both
                // before joining, so a level-2 building with power 5, no input and no boost reads
                // "Bei Betrieb: 10 Leistung".
                val parts = listOf(quantities(definition, live, "input", 1).ifEmpty { null }?.let{"$it / $tick s"},
                    "${definition.optInt("power") * live.level} Leistung", boost.takeIf{it>1}?.let{"Ausstoß ×$it"})
                "Bei Betrieb: ${parts.filterNotNull().joinToString(" · ")}"
            }
        }
        // Bars are cleared on every bind so that repeated binds do not stack duplicate rows.
        stock.text = if (live.type == "solar") "STROMNETZ" else "GEMEINSAMER BESTAND"; bars.removeAllViews()
        when (live.type) {
            "mine" -> bar(site, "Eisenerz", site.iron)
            "steelworks", "warehouse", "base" -> { bar(site, "Eisenerz", site.iron); bar(site, "Stahl", site.steel) }
            "solar" -> bars.addView(label(14f, GameStyle.text).apply { text = "Netz: ${site.used} / ${site.generation} Leistung belegt" })
            else -> Unit
        }
    }
    /**
     * Each key becomes one term, and every key other than steel is labeled Eisenerz. With output
     * {"steel": 2}, level 3 and multiplier 2 the result is "12 Stahl". Several keys are joined
     * with " + ", and a missing key object gives "".
     */
    private fun quantities(definition: JSONObject, building: BuildingState, key: String, multiplier: Int): String {
        val values = definition.optJSONObject(key) ?: return ""
        return values.keys().asSequence().joinToString(" + ") {
            "${values.getLong(it) * building.level * multiplier} ${if (it=="steel") "Stahl" else "Eisenerz"}"
        }
    }

    /**
     * Adds a text row and then a 7 dp segmented gauge. The gauge captures amount and site at bind
     * time and redraws from those values until the next bind rebuilds it.
     */
    private fun bar(site: SiteState, name: String, amount: Long) {
        bars.addView(label(14f, GameStyle.text).apply { text = "$name   $amount / ${site.capacity}" })
        bars.addView(object : View(context) {
            private val p = Paint()
            override fun onDraw(c: Canvas) {
                // The ratio is clamped to 0..1. Zero capacity gives an empty gauge instead of
                // dividing by zero.
                val fill = if (site.capacity > 0) (amount.toDouble() / site.capacity).coerceIn(0.0, 1.0) else 0.0
                // Draws twenty segments, each 0.75 of its slot wide, which leaves gaps between
                // them. Segment i is filled when i < 20 × fill; for example, 130 of 200 gives fill
                // 0.65, so segments 0 to 12 are filled.
                repeat(20) { i ->
                    p.color = when {
                        // When the store is full, every segment turns gold instead of cyan.
                        i < 20 * fill && fill >= 1.0 -> GameStyle.gold
                        i < 20 * fill -> GameStyle.cyan
                        else -> 0xFF29414C.toInt()
                    }; c.drawRect(i * width / 20f, 0f, (i + .75f) * width / 20f, height.toFloat(), p)
                }
            }
        }, LayoutParams(MATCH_PARENT, GameStyle.dp(context, 7)))
    }
}
