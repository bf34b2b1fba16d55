/*
 * Lets a player found a site and manage buildings on numbered slots, sending JSON POST requests to
 * the server through `client`. Founding by real position goes through `locate`, which first asks
 * for location permission and re-runs itself once a permission is granted. Building panels combine
 * the catalog's "buildings" definitions with the parsed `industry` state. Each building action
 * posts a change, passes the response to `consume`, shows feedback and calls `openSlot` again,
 * which reloads the catalog and rebuilds the panel.
 */
package de.velderix.prototype

import android.Manifest
import android.location.Location
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var catalog: JSONObject? = null
    private var state: JSONObject? = null
    private var industry: IndustryState? = null
    /**
     * The launcher is registered as a field so that registration happens before the activity
     * starts, as the result API requires. Granting either fine or coarse location runs the stored
     * retry; if both are denied, nothing happens.
     */
    private val locationPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { it }) afterLocationPermission?.invoke()
        }
    private var afterLocationPermission: (() -> Unit)? = null

    private lateinit var status: TextView

    private fun locate(action: (Location) -> Unit) {
        val reader = PositionReader(this)
        if (!reader.permitted()) {
            // The retry calls `locate` again rather than `action`, so the permission check is
            // repeated before the position is read.
            afterLocationPermission = { locate(action) }
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        work {
            status.text = "Position wird ermittelt …"
            val location = readPosition()
            lastLocation = location
            action(location)
        }
    }

    private fun foundSite(demo: Boolean) {
        // A player gets only one site, and the simulated position is refused unless the parsed
        // state marks the account as demo.
        if (industry?.site != null) { status.text = "Du hast bereits einen Standort."; return }
        if (demo && industry?.demo != true) { status.text = "Simulation nur für Demokonten."; return }
        fun confirm(body: JSONObject, position: String) {
            val panel = GamePanel(this, "Standort dauerhaft gründen?")
            panel.text("$position\nDieser Standort erhält ein Eisenvorkommen und das einmalige Startpaket. Standortwechsel ist noch nicht möglich.")
            panel.button("Verbindlich gründen") { work {
                val result = client.api("/api/me/site","POST", body)
                setupState = result.optJSONObject("setup")
                state = result; industry = IndustryState.parse(result)
                renderGameDashboard("Standort gegründet. Öffne jetzt deine Basis.")
            } }
        }
        // A demo request sends `simulate_position` instead of coordinates, so no location
        // permission is needed.
        if (demo) confirm(JSONObject().put("simulate_position",true), "Simulierter Demo-Standort")
        else locate { location -> confirm(JSONObject().put("position", PositionReader.payload(location)), "${location.latitude}, ${location.longitude} · Genauigkeit ${location.accuracy.toInt()} m") }
    }

    private fun openSlot(slot: Int) = work {
        loadCatalog()
        showBuildingPanel(slot)
    }

    private fun showBuildingPanel(slot: Int) {
        // Draws nothing if there is no site yet or the catalog has not been loaded.
        val site = industry?.site ?: return
        val definitions = catalog?.getJSONObject("buildings") ?: return
        val building = site.buildings.firstOrNull { it.slot == slot }
        val panel = GamePanel(this, if (building == null) "Bauplatz $slot" else "${buildingName(building.type)} · Stufe ${building.level}", colored = true)
        if (building == null) {
            panel.text("Wähle dein Gebäude", 18)
            panel.text("In eigenen gesicherten Gebieten von überall bauen", 12, GameStyle.muted)
            // Slot 1 offers only a mine and slot 5 only a drone factory; the filter then drops
            // types that have reached their limits.
            val allowed = when (slot) { 1 -> listOf("mine"); 5 -> listOf("drone_factory"); else -> listOf("solar","steelworks","warehouse","weapons_factory") }.filter { type ->
                val count = site.buildings.count { it.type == type }
                // A warehouse is always allowed on slots 6 and up, and below 6 only if no
                // warehouse already sits below 6. Other types are capped below slot 6 at two solar
                // or one of anything else, and at 6 per type from slot 6 on.
                val placementAllowed = if (type == "warehouse") slot >= 6 || site.buildings.none { it.type == "warehouse" && it.slot < 6 } else count < if (slot < 6) if (type == "solar") 2 else 1 else 6
                // A second solar needs at least four buildings that are neither warehouses nor
                // weapons factories. For example, base, mine, drone_factory and one solar count as
                // 4, so a second solar is allowed.
                placementAllowed && if (type == "solar" && count == 1) site.buildings.count { it.type != "warehouse" && it.type != "weapons_factory" } >= 4 else true
            }
            if (allowed.isEmpty()) panel.text("Zuerst die Startkette fertigstellen.")
            allowed.forEach { type ->
                val building = definitions.getJSONObject(type)
                val name = buildingName(type)
                // `catalog!!` cannot fail here, because `definitions` was read from it.
                BuildChoiceUi.add(panel, type, name, building, catalog!!, site, industry?.drive ?: 0L) { panel.feedback.text = "Gebäude wird gebaut …"; build(site.id, slot, type) }
            }
        } else {
            val definition = definitions.getJSONObject(building.type)
            if (building.type == "drone_factory") DroneProductionUi.add(panel, site, building, catalog!!) { recipe ->
                work {
                    val result = client.api(
                        "/api/me/settings", "POST",
                        JSONObject()
                            .put("buildingId", building.id)
                            .put("droneRecipe", recipe)
                    )
                    consume(result)
                    gameFeedback("Drohnenrezept gewechselt.")
                    openSlot(slot)
                }
            } else IndustryBuildingUi.add(panel, site, building, catalog!!)
            if (building.type == "weapons_factory") {
                // The research overview is tagged with its slot under `android.R.id.custom`, so
                // the view can be found again by tag.
                panel.body.tag = "researchOverview"
                panel.body.setTag(android.R.id.custom, slot)
            }
            if (building.type == "weapons_factory") PvpUi.research(panel, site) { kind ->
                work {
                    val result = client.api("/api/me/settings","POST", JSONObject().put("buildingId",building.id).put("researchKind",kind))
                    consume(result)
                    gameFeedback("Forschungsschwerpunkt gewechselt.")
                    openSlot(slot)
                }
            }
            // The `upgrades` array is indexed by current level minus one, so level 1 pays entry 0
            // and level 2 pays entry 1. Level 3 is the top level.
            if (building.level < 3) { val cost = definition.getJSONArray("upgrades").getInt(building.level - 1); panel.button("Auf Stufe ${building.level + 1} ausbauen · $cost Stahl") { work {
                val result = client.api("/api/me/settings","POST", JSONObject().put("buildingId",building.id).put("upgrade",true))
                consume(result)
                gameFeedback("Ausbau gestartet.")
                openSlot(slot)
            } } } else panel.text("Maximale Ausbaustufe erreicht.")
            // The base can be neither paused nor demolished.
            if (building.type != "base") {
                panel.button(if (building.enabled) "Pausieren" else "Aktivieren") { settings(building,false) }
                panel.button("Höchste Strompriorität") { settings(building,true) }
                panel.button("Gebäude abreißen") { val confirmation = GamePanel(this, "${buildingName(building.type)} abreißen?", colored = true)
                    confirmation.text("Stufe ${building.level} wird entfernt. Der Bauplatz wird frei. Keine Erstattung von Bau- oder Ausbaukosten.")
                    if (building.type == "warehouse") confirmation.text("Die zusätzliche Lagerkapazität entfällt. Vorhandene Ressourcen bleiben erhalten.")
                    else confirmation.text("Produktion und Stromversorgung dieses Gebäudes enden. Gebiet, Drohnen und vorhandene Ressourcen bleiben erhalten.")
                    // Cancelling rebuilds the building panel without any server call.
                    confirmation.button("Abbrechen") { showBuildingPanel(slot) }
                    confirmation.button("Jetzt abreißen") { work {
                        val result = client.api("/api/me/settings","POST", JSONObject().put("buildingId",building.id).put("demolish",true))
                        consume(result)
                        gameFeedback("Gebäude abgerissen.")
                        openSlot(slot)
                    } }
                    // Shown only while `pending()` returns non-null; it posts the slot number to
                    // `/slot` and reports the result as a started demolition.
                    if (pending() != null) confirmation.button("Ausstehende Anfrage wiederholen"){ work{ val result=client.api("/slot","POST",JSONObject().put("slot",slot)); consume(result); gameFeedback("Abriss gestartet."); openSlot(slot) } }
                }
            }
        }
        // Offered on every panel while `pending()` is non-null; the feedback depends on the
        // response's `ok` flag.
        if (pending() != null) panel.button("Ausstehende Anfrage wiederholen"){ work{ val result=client.api("/slot","POST",JSONObject().put("slot",slot)); consume(result); gameFeedback(if(result.optBoolean("ok"))"Aktion ausgeführt." else "Anfrage verarbeitet."); openSlot(slot) } }
    }

    /**
     * Also updates any view tagged "gameActionFeedback" in the content tree; if there is no such
     * view, the safe call skips it.
     */
    private fun gameFeedback(message: String) { status.text = message; findViewById<FrameLayout>(android.R.id.content).findViewWithTag<TextView>("gameActionFeedback")?.text = message }

}
