/*
 * Redraws the home screen from the current industry state and the last location fix, and opens the
 * combat and defense dialogs. renderSite reads both fields and rebuilds everything: the combat
 * badge, the territory panel, the map view, the founding buttons and any overlay panels that are
 * still open. It then rebuilds the resource summary and the buttons for buildings, the boost and
 * territories. The busy flag is applied to every button it creates. openDefense and openCombat
 * look up the site again from industry and pass the player's choice into work.
 */
package de.velderix.prototype

import android.app.AlertDialog
import android.location.Location
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var buildingList: LinearLayout
    private lateinit var combatBadge: TextView
    private lateinit var industrySummary: TextView
    private lateinit var productionBadge: TextView
    private lateinit var status: TextView
    private lateinit var world: HomeView

    /**
     * The most recent fix. It positions the map and gives the distance to the site; while it is
     * null, the summary leaves out the distance line.
     */
    private var lastLocation: Location? = null

    private var state: JSONObject? = null
    private var industry: IndustryState? = null

    /**
     * While this is true, every button that renderSite builds is disabled, and the click handlers
     * check it again before they act.
     */
    private var busy: Boolean = false

    /**
     * Called with 0 by the "Gebäude ansehen" button; while it is null, that button does nothing.
     */
    private var showBuildings: ((Int) -> Unit)? = null

    /**
     * renderSite matches these buttons by their visible text to find the two founding buttons, so
     * renaming either label stops the show and hide toggle.
     */
    private val actionButtons = mutableListOf<Button>()

    private fun renderSite() {
        val industry = industry
        val site = industry?.site
        // The badge update is skipped until combatBadge has been assigned.
        if (::combatBadge.isInitialized) {
            // Keeps only running PvP missions; with no site this list is empty.
            val pvp = site?.let { PvpUi.missions(it) }.orEmpty()
                .filter { mission -> mission.optString("status") == "running" }
            val incoming = pvp.count { it.optBoolean("defending") }
            // Priority: an incoming attack first, then a count of running missions, then the
            // no-site prompt. For example, 2 running combat missions and 1 running PvP mission
            // with none defending give "EINSATZ-HQ · 3 laufend".
            combatBadge.text = if (incoming > 0) {
                "ANGRIFF AUF DEIN GEBIET · $incoming"
            } else if (site != null) {
                val active = CombatUi.missions(site).count {
                    it.getString("status") == "running"
                } + pvp.size
                "EINSATZ-HQ · $active laufend"
            } else {
                "EINSATZ-HQ · Standort erforderlich"
            }
            // Gold marks an attack on the player's own area; every other state is cyan.
            combatBadge.setTextColor(if (incoming > 0) GameStyle.gold else GameStyle.cyan)
        }
        updateTerritoryPanel()
        world.setSite(site)
        // The founding buttons are only offered while no site exists.
        actionButtons.filter {
            it.text.toString() in listOf(
                "Standort hier gründen",
                "DEMO: Standort gründen"
            )
        }
            .forEach { it.visibility = if (site == null) View.VISIBLE else View.GONE }
        world.setPosition(lastLocation?.let { it.latitude to it.longitude })
        world.setFix(lastLocation)
        // If the PvP overview is currently shown (found by its tag), it is opened again so it
        // reflects the new state.
        findViewById<View>(android.R.id.content).findViewWithTag<View>("pvpOverview")?.let {
            openPvpHq()
        }
        // The open research overview keeps its slot number in the android.R.id.custom tag, and
        // that slot is used to reopen the panel; a tag of any other type throws on the cast.
        findViewById<View>(android.R.id.content).findViewWithTag<View>(
            "researchOverview"
        )?.let { showBuildingPanel(it.getTag(android.R.id.custom) as Int) }
        val root = findViewById<View>(android.R.id.content)
        // These panels refresh only when a site exists.
        if (site != null) {
            CombatUi.refresh(root, site)
            DroneProductionUi.refresh(root, site)
            IndustryBuildingUi.refresh(root, site)
            BuildChoiceUi.refresh(
                root,
                site,
                industry?.drive ?: 0
            )
        }

        productionBadge.text = if (site == null) {
            "Standort gründen"
        } else {
            "⚡ ${site.generation} Energie · ${site.used} genutzt"
        }
        industrySummary.text = if (site == null) {
            "Startpaket: 60 Stahl + 1.000 Antrieb. " +
                "Der Standort bleibt fest. Erst Solar, Mine und Stahlwerk bauen, dann ausbauen."
        } else {
            val currentLocation = lastLocation
            // With no fix the suffix is empty, so the summary ends at the offline-production line.
            val location = if (currentLocation == null) {
                ""
            } else {
                // distanceBetween writes the distance in metres into element 0, so a one-element
                // array is enough.
                val distance = FloatArray(1)
                Location.distanceBetween(
                    currentLocation.latitude,
                    currentLocation.longitude,
                    site.latitude,
                    site.longitude,
                    distance
                )
                "\nZuletzt gemessen: ${distance[0].toInt()} m entfernt · " +
                    "Bauen bis 100 m; Bau prüft frisch."
            }
            "◈ Erz  ${site.iron}/${site.capacity}     ◈ Stahl  ${site.steel}/${site.capacity}\n" +
                "◇ Baudrohnen  ${site.builders}     ◆ Kampfdrohnen  ${site.fighters}\n" +
                "Strombedarf ${site.demand} · Produktion auch offline$location"
        }
        // The list is cleared before the early return, so with no site it stays empty.
        buildingList.removeAllViews()
        site ?: return
        buildingList.addView(
            Button(this).apply {
                text = "Gebäude ansehen"
                isAllCaps = false
                isEnabled = !busy
                minHeight = GameStyle.dp(this@MainActivity, 52)
                setTextColor(GameStyle.cyan)
                background = GameStyle.button(this@MainActivity)
                setOnClickListener { showBuildings?.invoke(0) }
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        // The boost button appears only when the site carries a boost object.
        site.boost?.let { boost ->
            val active = boost.optBoolean("active")
            buildingList.addView(
                Button(this).apply {
                    // Remaining time is rounded up to whole minutes: 61 s gives (61+59)/60 = 2,
                    // and 0 s gives 0.
                    text = if (active) {
                        "Wirtschaftsboost ×${boost.getInt("multiplier")} · " +
                            "noch ${(boost.getInt("remaining_seconds") + 59) / 60} Min."
                    } else {
                        "Wirtschaftsboost · ${boost.getInt("cost")} Antrieb aus Schritten"
                    }
                    isEnabled = !busy
                    isAllCaps = false
                    setTextColor(GameStyle.text)
                    background = GameStyle.button(this@MainActivity)
                    setOnClickListener {
                        // The button may outlive a change to busy, so the flag is checked again at
                        // click time.
                        if (busy) return@setOnClickListener
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Wirtschaftsboost für diese Zone")
                            .setMessage(
                                "${boost.getInt("multiplier")}× Produktionsausbeute und " +
                                    "Stromerzeugung für ${boost.getInt("duration_seconds") / 60} Minuten. " +
                                    "Gilt für Heimat und aktive Außenfelder, auch offline. " +
                                    "Rohstoffverbrauch und Strombedarf bleiben gleich. " +
                                    "Lagergröße und Bauzeiten bleiben gleich; pausierte oder blockierte Gebäude bleiben inaktiv.\n" +
                                    "Kosten: ${boost.getInt("cost")} Antrieb aus bereits " +
                                    "gutgeschriebenen Schritten.\n" +
                                    "Verfügbar: ${this@MainActivity.industry?.drive ?: 0L} Antrieb."
                            )
                            .setNegativeButton("Schließen", null)
                            .apply {
                                // An active boost gives a dialog for information only, with no
                                // button to activate it again.
                                if (!active) {
                                    setPositiveButton("Boost aktivieren") { _, _ ->
                                        work { activateBoost(this@MainActivity, site) }
                                    }
                                }
                            }
                            .show()
                    }
                },
                LinearLayout.LayoutParams(-1, -2)
            )
        }

        // Always draws exactly six slots, 0 to 5, each showing the first building whose slot
        // matches.
        repeat(6) { slot ->
            val building = site.buildings.firstOrNull { it.slot == slot }
            val label = if (building == null) {
                // Empty slots 1 and 5 get fixed labels; any other empty slot gets a generic build
                // label.
                when (slot) {
                    1 -> "Bauplatz 1: Eisenvorkommen"
                    5 -> "Drohnenfabrik bauen"
                    else -> "Bauplatz $slot: Bauen"
                }
            } else {
                "${buildingIcon(building.type)}  ${buildingName(building.type)}\n" +
                    "STUFE ${building.level}    ·    ${statusName(building.status)}"
            }
            buildingList.addView(
                Button(this).apply {
                    text = label
                    textSize = 15f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(
                        GameStyle.dp(this@MainActivity, 16),
                        GameStyle.dp(this@MainActivity, 14),
                        GameStyle.dp(this@MainActivity, 16),
                        GameStyle.dp(this@MainActivity, 14)
                    )
                    minHeight = GameStyle.dp(this@MainActivity, 72)
                    isEnabled = !busy
                    isAllCaps = false
                    setTextColor(GameStyle.text)
                    // The tint is cleared so it does not recolour the GameStyle background.
                    backgroundTintList = null
                    background = GameStyle.button(this@MainActivity)
                    setOnClickListener { if (!busy) openSlot(slot) }
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = GameStyle.dp(this@MainActivity, 8)
                }
            )
        }

        // Territory buttons follow the six slots. getInt and getString throw if a territory lacks
        // slot, status or garrison.
        site.territories.forEach { territory ->
            buildingList.addView(
                Button(this).apply {
                    text = "Außenfeld ${FieldLabels.id(
                        territory.getInt("slot")
                    )} · ${territoryStatus(territory.getString("status"))} · " +
                        "Garnison ${territory.getInt("garrison")}"
                    isEnabled = !busy
                    isAllCaps = false
                    setTextColor(GameStyle.text)
                    background = GameStyle.button(this@MainActivity)
                    setOnClickListener { if (!busy) openTerritory(territory) }
                },
                LinearLayout.LayoutParams(-1, -2)
            )
        }
    }

    /**
     * Returns without feedback if there is no site or no territory for the slot. optInt defaults
     * to 0, so a territory with no slot matches slot 0.
     */
    private fun openDefense(slot: Int) {
        val site = industry?.site ?: return
        val territory = site.territories.firstOrNull { it.optInt("slot") == slot } ?: return
        DefenseUi.prepare(this, site, territory) { count -> work { sendDefense(this, site, slot, count) } }
    }

    private fun openCombat(slot: Int) {
        val site = industry?.site ?: return
        // A running mission for this slot is shown as a card with a refresh button instead of a
        // new deployment. The return keeps the preparation dialog from opening as well.
        val mission = CombatUi.missions(site).firstOrNull {
            it.getInt("slot") == slot && it.getString("status") == "running"
        }
        if (mission != null) {
            GamePanel(this, "Laufender Einsatz").apply {
                CombatUi.card(this, mission)
                button("Aktualisieren") { work { refreshCombat(this@MainActivity) } }
            }
            return
        }
        // A site without combat data only gets a status message, and no dialog opens.
        if (site.combat == null) {
            status.text = "Kampfsystem auf diesem Server noch nicht verfügbar."
            return
        }
        CombatUi.prepare(this, site, slot) { troops ->
            work { sendCombat(this, site, slot, troops) }
        }
    }
}
