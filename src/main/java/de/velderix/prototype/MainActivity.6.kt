/*
 * Builds the game's combat, PvP and outer-field panels from the cached `industry` site, and hands
 * their server actions to `work`, sometimes after a location fix from `locate`. `openCombatHq` and
 * `openTerritory` check for running missions first and switch to the combat or PvP view instead of
 * their own panel. `openFreeSite` picks the first unclaimed slot, opens it through `openTerritory`
 * with the tapped coordinates, and then triggers the territory action at once. `openTerritory`
 * clears and refills the `territory*` fields, and `updateTerritoryPanel` and
 * `performTerritoryAction` work on that state, so the panel must be opened before either runs.
 */
package de.velderix.prototype

import android.location.Location
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Only read in `openFreeSite`, where a true value makes the call return without opening
     * anything.
     */
    private var busy = false
    /**
     * When this is null or has no site, every panel opener here returns early.
     */
    private var industry: IndustryState? = null

    /**
     * `openTerritory` clears this to null each time a territory panel is built.
     */
    private var previousTerritoryPhase: String? = null
    private var territoryStateText: TextView? = null
    private var territoryMessage: TextView? = null
    private var territoryAction: Button? = null
    private var territoryPanel: GamePanel? = null
    private var selectedTerritory: Int? = null
    /**
     * Holds a latitude/longitude pair, or null when the territory was opened without a map
     * position.
     */
    private var territoryTarget: Pair<Double, Double>? = null
    private var territoryQuote: JSONObject? = null
    private var territoryConfirmSlot: Int? = null
    private var territoryOccupation: JSONObject? = null
    private var territoryOccupationMessage: String? = null

    private fun openCombatHq() {
        val site = industry?.site ?: return
        // A running PvP mission where this site is defending takes priority, so the HQ goes
        // straight to the PvP overview.
        val activePvp = PvpUi.missions(site).any {
            it.optBoolean("defending") && it.optString("status") == "running"
        }
        if (activePvp) {
            openPvpHq()
            return
        }

        val panel = GamePanel(this, "Einsatz-HQ · ${site.fighters} frei")
        if (site.pvp?.optBoolean("enabled") == true) {
            panel.button("PvP · Angriffe & Rückeroberung") { openPvpHq() }
        }
        val missions = CombatUi.missions(site)
        // Example: slot 3 is "blocked" and has a mission on slot 3 with status "running"; it gets
        // no attack button and appears only as a mission card.
        val blockades = site.territories.filter { territory ->
            territory.getString("status") == "blocked" &&
                missions.none { mission ->
                    mission.getInt("slot") == territory.getInt("slot") &&
                        mission.getString("status") == "running"
                }
        }
        panel.text(
            "Eigene Außenfelder sichern. Berichte zeigen den letzten bestätigten Serverstand."
        )
        panel.button("Gespeicherte Anfrage wiederholen") {
            work { resendSavedRequest() }
        }
        panel.button("Berichte aktualisieren") {
            work { refreshReports() }
        }
        blockades.forEach { territory ->
            panel.button("Angreifen · ${FieldLabels.id(territory.getInt("slot"))}") {
                openCombat(territory.getInt("slot"))
            }
        }
        site.territories.filter { it.optString("status") == "active" }.forEach { territory ->
            panel.button("${FieldLabels.id(territory.getInt("slot"))} · Verteidigung ${territory.optInt("garrison")}") {
                openDefense(territory.getInt("slot"))
            }
        }
        missions.sortedBy { it.optInt("slot") }.forEach { CombatUi.card(panel, it) }
        // Active territories do not count here, so the hint can appear even when defense buttons
        // were listed.
        if (missions.isEmpty() && blockades.isEmpty()) {
            panel.text("Keine Einsätze oder NPC-Blockaden. Erschließe zuerst ein Außenfeld mit einer Baudrohne.")
        }
    }

    private fun openPvpHq() {
        val site = industry?.site ?: return
        val panel = GamePanel(this, "PvP · Außenfelder", allowVertical = true)
        panel.body.tag = "pvpOverview"
        panel.text(
            "Heimat geschützt · Angriffe vor Ort · Rückeroberung 24 Stunden aus der Ferne",
            sizeSp = 13
        )
        site.pvp?.optJSONArray("reclaims")?.let { reclaims ->
            for (i in 0 until reclaims.length()) {
                val reclaim = reclaims.getJSONObject(i)
                panel.button("${FieldLabels.id(reclaim.getInt("slot"))} zurückerobern · ohne GPS") {
                    choosePvp(reclaim.getInt("territory_id"), reclaim = true)
                }
                // The `expires_at` value is in seconds and is multiplied by 1000 because `Date`
                // takes milliseconds.
                panel.text(
                    "Recht endet: ${DateFormat.getDateTimeInstance().format(Date(reclaim.getLong("expires_at") * 1000))}",
                    sizeSp = 12
                )
            }
        }
        site.pvp?.optJSONArray("missions")?.let { missions ->
            for (i in 0 until missions.length()) {
                val mission = missions.getJSONObject(i)
                val defender = mission.optBoolean("defending")
                val running = mission.optString("status") == "running"
                val role = if (defender) "VERTEIDIGUNG" else "ANGRIFF"
                panel.text("$role · Einsatz ${mission.optInt("id")}", sizeSp = 20)
                panel.body.addView(
                    DefenseView(this).apply {
                        pvp = true
                        // The view always shows the player's side as `defenders`, so for an attack
                        // the mission's attackers fill that slot.
                        defenders = mission.optInt(if (defender) "defenders" else "attackers")
                        enemy = mission.optInt(if (defender) "attackers" else "defenders")
                    },
                    LinearLayout.LayoutParams(-1, GameStyle.dp(this, 190))
                )
                panel.text(
                    "${mission.optInt("attackers")} Angreifer · ${mission.optInt("defenders")} Verteidiger"
                )
                val outcome = if (running) {
                    "Kampf läuft · nächste Runde in ${mission.optInt("next_report_seconds")} s"
                } else {
                    val won = mission.optString("status") == "won"
                    // The status "won" is read from the attacker's side: a defender sees "won" as
                    // "Niederlage", and an attacker sees any finished status other than "won" as
                    // "Niederlage".
                    if (won == defender) "Niederlage" else "Sieg"
                }
                panel.text(outcome, sizeSp = 15, color = if (running) GameStyle.gold else GameStyle.cyan)
                if (running && defender) {
                    panel.button("Aus der Ferne verstärken") {
                        // The current `industry` site is preferred over the captured `site`, which
                        // can be stale by the time the button is tapped.
                        PvpUi.choose(
                            this,
                            "Verteidigung verstärken",
                            industry?.site ?: site,
                            defender = true
                        ) { troops -> work { reinforceRemotely(mission, troops) } }
                    }
                }
            }
        }
        panel.button("Fremde Außenfelder in der Nähe") { locate { loc -> work { fetchNearbyFields(loc) } } }
        panel.button("Serverstand aktualisieren") { work { refreshServerState() } }
        val blocked = pending()
        // The retry button is added only when `pending()` returns a non-null value.
        if (blocked != null) panel.button("Gespeicherte Anfrage wiederholen") { work { retryPending() } }
    }

    private fun choosePvp(territory: Int, reclaim: Boolean) {
        val site = industry?.site ?: return
        // Reclaims are sent without a position; attacks need a current location fix.
        fun submit(troops: Int, position: Location?) {
            work { attack(territory, troops, position) }
        }
        // Reclaims open the troop picker in defender mode, and normal attacks open it in attacker
        // mode.
        PvpUi.choose(
            this,
            if (reclaim) "Gebiet zurückerobern" else "Außenfeld angreifen",
            site,
            defender = reclaim
        ) { troops ->
            if (reclaim) {
                submit(troops, null)
            } else {
                locate { loc -> submit(troops, loc) }
            }
        }
    }

    /**
     * Any building type not listed falls back to the generic block glyph.
     */
    private fun buildingIcon(type: String) = when (type) {
        "drone_factory" -> "✥"
        "mine" -> "◈"
        "solar" -> "☀"
        "base" -> "⌂"
        else -> "▥"
    }

    /**
     * Unknown status strings are shown unchanged rather than translated.
     */
    private fun territoryStatus(status: String) = when (status) {
        "unclaimed" -> "Unerschlossen"
        "preparing" -> "Wird befestigt"
        "active" -> "Nutzbar"
        "blocked" -> "Durch NPCs blockiert"
        else -> status
    }

    private fun openFreeSite(latitude: Double, longitude: Double) {
        if (busy) return
        // Takes the first unclaimed slot in list order. If there is no site or no free slot, an
        // information panel opens and nothing is sent.
        val blank = industry?.site?.territories?.firstOrNull { it.optString("status") == "unclaimed" }
            ?: run {
                GamePanel(this, "Standort einnehmen").text(
                    if (industry?.site == null) "Gründe zuerst deine Heimat." else "Alle Außenfeldplätze sind belegt oder reserviert."
                )
                return
            }
        openTerritory(blank, latitude to longitude)
        // This runs right after `openTerritory` and relies on the `selectedTerritory` and
        // `territoryTarget` values it has just set.
        performTerritoryAction()
    }

    private fun openTerritory(field: JSONObject, target: Pair<Double, Double>? = null) {
        fun dp(value: Int) = GameStyle.dp(this, value)

        // This is assigned before the redirect checks, so the target is kept even when another
        // panel opens instead.
        territoryTarget = target
        // Checks in order: a running combat mission on this slot opens combat, a PvP defense or a
        // "reserved" field opens the PvP overview, and only otherwise is the territory panel
        // built.
        if (industry?.site?.let { CombatUi.missions(it) }?.any { mission ->
                mission.optInt("slot") == field.optInt("slot") &&
                    mission.optString("status") == "running"
            } == true
        ) {
            openCombat(field.getInt("slot"))
            return
        }
        if (industry?.site?.let { PvpUi.defending(it, field.optInt("slot")) } == true) {
            openPvpHq()
            return
        }
        if (field.optString("status") == "reserved") {
            openPvpHq()
            return
        }
        // Clears the previous field's quote, confirmation slot and occupation data, so none of it
        // carries over to the newly selected slot.
        territoryConfirmSlot = null
        territoryQuote = null
        territoryOccupation = null
        territoryOccupationMessage = null
        previousTerritoryPhase = null
        selectedTerritory = field.getInt("slot")
        val panel = GamePanel(this, "${FieldLabels.id(selectedTerritory!!)} · Gebiet", scrollable = true)
        territoryPanel = panel
        panel.body.addView(TerritoryProgressView(this).apply { tag = "territoryProgress" }, LinearLayout.LayoutParams(-1, dp(74)))
        territoryStateText = panel.text("", sizeSp = 18)
        territoryMessage = panel.feedback
        // The button starts with a loading label; `updateTerritoryPanel` is called last, once the
        // state text, message and button fields are all assigned.
        territoryAction = panel.button("Laden …") { performTerritoryAction() }
        // This plain text view acts as the refresh control, with a 48 dp minimum height so it is
        // easy to tap.
        panel.text("Aktualisieren", sizeSp = 13, color = GameStyle.muted).apply {
            minHeight = dp(48)
            isClickable = true
            setOnClickListener { work { refreshTerritory() } }
        }
        if (pending() != null) panel.button("Ausstehende Aktion wiederholen") { work { retryPendingAction() } }
        updateTerritoryPanel()
    }

}
