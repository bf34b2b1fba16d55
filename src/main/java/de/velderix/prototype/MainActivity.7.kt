/*
 * Rebuilds the detail panel for the selected territory slot from the cached industry state, the
 * last GPS fix and several pending-claim fields held on the activity. It finds the zone by slot
 * and reads its "status" phase, then sets the status text, the main action label and its enabled
 * flag. It then rebuilds the defense graphic, the defense summary and one secondary button inside
 * the panel body. Views it adds carry tags and are removed by tag first, so repeated calls replace
 * them instead of stacking. It keeps the last seen phase between calls to detect a finished
 * preparation.
 */
package de.velderix.prototype

import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Only used when its provider is not "cached-display" and FieldReach reports it as NEAR.
     */
    private var lastLocation: Location? = null
    internal var industry: IndustryState? = null
    private var territoryPanel: GamePanel? = null
    private var territoryStateText: TextView? = null
    private var territoryAction: Button? = null
    internal var territoryMessage: TextView? = null
    /**
     * When set, GPS parcel detection is skipped and the unclaimed hint tells the player to walk to
     * the marker.
     */
    private var territoryTarget: Pair<Double, Double>? = null
    private var territoryQuote: JSONObject? = null
    /**
     * The quote's drive cost shows on the action label only while this equals the selected slot.
     */
    private var territoryConfirmSlot: Int? = null
    private var selectedTerritory: Int? = null
    /**
     * Written at the end of every refresh that reaches a zone, so the completion message appears
     * only on a preparing→active change.
     */
    private var previousTerritoryPhase: String? = null
    private var showBuildings: ((Int) -> Unit)? = null
    /**
     * Read for "own" and "slot"; any non-null value switches the unclaimed label to a re-check
     * prompt.
     */
    private var territoryOccupation: JSONObject? = null
    /**
     * Overrides every other state text while the zone is unclaimed.
     */
    private var territoryOccupationMessage: String? = null
    private val mapLauncher: ActivityResultLauncher<Intent>

    /**
     * Returns without touching any view if the selection, industry state, site or a territory with
     * the matching slot is missing.
     */
    private fun updateTerritoryPanel() {
        val slot = selectedTerritory ?: return
        val state = industry ?: return
        val site = state.site ?: return
        val zone = site.territories.firstOrNull { it.getInt("slot") == slot } ?: return
        val phase = zone.getString("status")
        territoryPanel?.body?.findViewWithTag<TerritoryProgressView>("territoryProgress")?.setPhase(phase)
        if (previousTerritoryPhase == "preparing" && phase == "active") {
            territoryMessage?.text = "BEFESTIGUNG ABGESCHLOSSEN · Dein neuer Bauplatz ist bereit."
        }
        previousTerritoryPhase = phase
        // A running mission for this slot takes priority for the button label and feeds the
        // blocked-state text.
        val report = CombatUi.missions(site).firstOrNull {
            it.getInt("slot") == slot && it.getString("status") == "running"
        }
        // -1 marks a missing countdown, which makes the preparing text fall back to a generic
        // line.
        val remaining = zone.optInt("prepare_remaining_seconds", -1)
        // Own field (0 = home) within 100 m of a live, reliable GPS fix, if any
        val controlledParcel = if (
            phase != "unclaimed" || territoryQuote != null || territoryTarget != null
        ) {
            // GPS detection runs only for an unclaimed zone with no quote or target pending.
            null
        } else {
            lastLocation?.takeIf {
                it.provider != "cached-display" &&
                    FieldReach.evaluate(it, it.latitude, it.longitude) == FieldReach.State.NEAR
            }?.let { location ->
                (listOf(Triple(0, site.latitude, site.longitude)) +
                    site.territories
                        .filter { it.optString("status") != "unclaimed" }
                        .map { Triple(it.optInt("slot"), it.optDouble("latitude"), it.optDouble("longitude")) })
                    .firstOrNull { (_, latitude, longitude) ->
                        val distance = FloatArray(1)
                        // Home is listed first as slot 0, so when home and a territory both
                        // qualify, home wins.
                        Location.distanceBetween(
                            location.latitude, location.longitude, latitude, longitude, distance
                        )
                        // Worst case inside the radius: 85 m away with 20 m accuracy gives 105 and
                        // fails, while 75 m gives 95 and passes.
                        distance[0] + location.accuracy <= 100f
                    }?.first
            }
        }
        val status = when (phase) {
            "unclaimed" -> if (site.builders > 0) {
                "✓ ${site.builders} Baudrohnen bereit\nDu brauchst nur 1 – sie kommt danach zurück.\n\n" +
                    if (territoryTarget != null) {
                        "Ausgewählte Wabe einnehmen: bis auf 30 m herangehen. Dein Gebiet entsteht an der Markierung."
                    } else {
                        "Freier Gebietsplatz: entsteht an deiner GPS-Position, nicht neben der Heimat-Wabe."
                    }
            } else {
                "Keine freie Baudrohne\nProduziere zuerst eine in deiner Drohnenfabrik."
            }
            "active" -> {
                val defenders = zone.optInt("garrison")
                // Without an analysis the comparison is against Int.MAX_VALUE, so the zone reads
                // as needing reinforcement; 12 defenders against strength 10 reads as ready.
                val analysis = zone.optJSONObject("defense")?.optInt("enemy_strength")
                "$defenders VERTEIDIGER STATIONIERT\n" +
                    (if (defenders >= (analysis ?: Int.MAX_VALUE)) {
                        "Abwehrbereit · Reserve für Verluste einplanen."
                    } else {
                        "Verstärkung nötig · Gebiet kann blockiert werden."
                    }) +
                    "\nNächster Überfall: ${DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                    ).format(Date(zone.optLong("raid_at") * 1000))}"
            }
            "preparing" -> "BAUDROHNE ARBEITET\n" + if (remaining >= 0) "Noch $remaining Sekunden laut Server.\nDanach kannst du ein Gebäude bauen." else "Gebiet wird erschlossen.\nDanach kannst du ein Gebäude bauen."
            else -> report?.let(CombatUi::report) ?: "NPC-BLOCKADE\nEin Kampfeinsatz muss das Feld befreien. Stationieren allein hebt die Blockade nicht auf."
        }
        // Precedence is the occupation message, then a detected own parcel, then the phase status.
        territoryStateText?.text = when {
            phase == "unclaimed" && territoryOccupationMessage != null ->
                territoryOccupationMessage
            controlledParcel != null ->
                "GPS: bei ${if (controlledParcel == 0) "deiner Heimat" else FieldLabels.id(controlledParcel)}.\n" +
                    "Hier liegt wahrscheinlich schon dein Gebiet.\n\n" +
                    "Diese Wabe ist nur ein freier Gebietsplatz. Zum Neubau öffne dein bestehendes Gebiet."
            else -> status
        }
        // A running mission report overrides the phase-based label.
        territoryAction?.text = when {
            report != null -> "Einsatzbericht öffnen"
            // If no matching quote exists, the label depends on whether an occupation result is
            // present.
            phase == "unclaimed" -> territoryQuote?.takeIf { territoryConfirmSlot == slot }?.let {
                "Baudrohne losschicken · ${it.getLong("max_drive")} Antrieb"
            } ?: if (territoryOccupation != null) {
                if (territoryTarget != null) "Standort erneut prüfen" else "Anderen Standort prüfen"
            } else {
                "Gebiet erschließen"
            }
            phase == "preparing" -> "Drohne arbeitet …"
            phase == "active" -> "Gebäude bauen / ansehen"
            else -> "Drohnen wählen"
        }
        territoryAction?.isEnabled = when {
            phase == "preparing" -> false
            // No quote counts as cost 0; a quote with max_drive 40 against 35 drive disables the
            // button.
            phase == "unclaimed" -> site.builders > 0 && (territoryQuote?.optLong("max_drive") ?: 0L) <= state.drive
            else -> true
        }
        // Defense views are cleared first so a phase change away from active or blocked leaves
        // none behind.
        territoryPanel?.body?.let { body ->
            body.findViewWithTag<View>("defenseVisual")?.let(body::removeView)
            body.findViewWithTag<View>("defenseReport")?.let(body::removeView)
            if (phase == "active" || phase == "blocked") {
                // Inserted at index 0 so the graphic sits above the panel's other content, 190 dp
                // tall.
                val view = DefenseView(this).apply { tag = "defenseVisual" }
                view.setDefenders(zone.optInt("garrison"))
                view.setEnemy(zone.optJSONObject("defense")?.optInt("enemy_strength") ?: 0)
                body.addView(
                    view, 0,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        GameStyle.dp(this, 190)
                    )
                )
                val result = zone.optJSONObject("defense_report")
                // A value of 0 means no rule date, which selects the generic NPC line.
                val rulesFrom = zone.optJSONObject("defense")?.optLong("rules_from") ?: 0L
                val summary = TextView(this).apply {
                    tag = "defenseReport"
                    setTextColor(GameStyle.gold)
                    textSize = 14f
                    text = if (result != null) {
                        // Any outcome other than "won", including a missing one, is shown as
                        // broken through.
                        val outcome = if (result.optString("outcome") == "won") {
                            "ABGEWEHRT"
                        } else {
                            "DURCHBROCHEN"
                        }
                        "LETZTE NPC-ABWEHR · $outcome\n" +
                            "${result.optInt("defenders")} gegen ${result.optInt("enemy")} · −${result.optInt("losses")} eigene Drohnen\n" +
                            DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT
                            ).format(Date(result.optLong("at") * 1000))
                    } else {
                        val rules = if (rulesFrom > 0) {
                            "Neue NPC-Verlustregeln ab ${DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT
                            ).format(Date(rulesFrom * 1000))}"
                        } else {
                            "NPC-Verteidigung · kein Spielerangriff"
                        }
                        rules
                    }
                    setPadding(
                        GameStyle.dp(this@MainActivity, 8),
                        GameStyle.dp(this@MainActivity, 12),
                        GameStyle.dp(this@MainActivity, 8),
                        GameStyle.dp(this@MainActivity, 12)
                    )
                }
                body.addView(summary)
            }
        }
        territoryPanel?.body?.let { body ->
            body.findViewWithTag<View>("territorySecondary")?.let(body::removeView)
            if (phase == "unclaimed") {
                // A stored occupation is preferred; otherwise a detected GPS parcel is wrapped as
                // an own occupation.
                val occupier = territoryOccupation ?: controlledParcel?.let {
                    JSONObject().put("own", true).put("slot", it)
                }
                if (occupier?.optBoolean("own") == true) {
                    val occupied = occupier.getInt("slot")
                    body.addView(
                        Button(this@MainActivity).apply {
                            tag = "territorySecondary"
                            text = if (occupied == 0) "In meiner Heimat bauen" else "${FieldLabels.id(occupied)} öffnen"
                            setTextColor(GameStyle.cyan)
                            background = GameStyle.button(this@MainActivity)
                            setOnClickListener {
                                if (occupied == 0) {
                                    showBuildings?.invoke(0)
                                } else {
                                    // If that slot is no longer among the territories, the tap
                                    // does nothing.
                                    site.territories.firstOrNull { it.optInt("slot") == occupied }?.let { openTerritory(it) }
                                }
                            }
                        }
                    )
                } else if (site.builders < 1) {
                    body.addView(
                        Button(this@MainActivity).apply {
                        tag = "territorySecondary"
                        text = "Zur Drohnenfabrik"
                        // Offered only when no building drone is free and the field is not already
                        // the player's own.
                        setOnClickListener { showBuildingPanel(5) }
                    }
                    )
                }
                // Unclaimed zones stop here, so they never get the defense or map button below.
                return
            }
            val recon = Button(this).apply {
                tag = "territorySecondary"
                isAllCaps = false
                setTextColor(GameStyle.cyan)
                background = GameStyle.button(this@MainActivity)
                text = if (phase == "active") {
                    "Verteidigung aufstellen · ${zone.optInt("garrison")} Drohnen"
                } else {
                    "Ziel auf Umgebungskarte ansehen"
                }
                setOnClickListener {
                    // Active zones open the defense setup; every other phase shows the target on
                    // the surroundings map.
                    if (phase == "active") openDefense(slot) else {
                        // The current panel is closed before the map activity starts, and the
                        // result returns through mapLauncher.
                        GamePanel.closeCurrent(this@MainActivity)
                        mapLauncher.launch(
                            Intent(this@MainActivity, MapActivity::class.java).putExtra("focus_slot", slot)
                        )
                    }
                }
            }
            body.addView(
                recon,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    GameStyle.dp(this, 56)
                )
            )
        }
    }
}
