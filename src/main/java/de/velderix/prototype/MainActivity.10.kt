/*
 * Builds German detail text for building types and sends build and settings changes for a site.
 * Each change runs inside work, where mutate is called first, then the building panel is refreshed
 * and a confirmation is shown via gameFeedback.
 */
package de.velderix.prototype

import androidx.activity.ComponentActivity
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var state: JSONObject? = null
    private var industry: IndustryState? = null

    /** Baut die Detailzeile für ein Gebäude. */
    private fun buildingDetails(type: String, level: Int, d: JSONObject): String {
        // Multiplies each per-level amount by level and joins them. For example, input {"iron": 2}
        // at level 3 gives "6 Eisenerz", because any name other than "steel" is labelled Eisenerz.
        // A missing or empty object yields "—".
        fun quantities(key: String): String {
            val j = d.optJSONObject(key) ?: return "—"
            return j.keys().asSequence()
                .joinToString { name -> "${j.getInt(name) * level} ${if (name == "steel") "Stahl" else "Eisenerz"}" }
                .ifEmpty { "—" }
        }
        return when (type) {
            "base" -> "Lager: ${d.getInt("capacity") * level} je Ressource"
            "warehouse" -> "+${d.getInt("capacity") * level} Lagerplatz je Ressource · Stufen 1–3 · kein Strombedarf"
            "drone_factory" -> "Je Minute und Stufe: 1 Drohne · 10 Leistung. " +
                "Baudrohne: 10 Stahl, Kampfdrohne: 15 Stahl. Produktion im Gebäudemenü wählen."
            "solar" -> "Erzeugung: ${d.getInt("generation") * level} Leistung"
            else -> "Je Minute: ${quantities("input")} → ${quantities("output")} · " +
                "Strombedarf ${d.getInt("power") * level}"
        }
    }

    /** Sendet den Baubefehl an den Server. */
    private fun build(site: Int, slot: Int, type: String) = work {
        mutate("sites/$site/buildings", JSONObject().put("slot", slot).put("building_type", type))
        showBuildingPanel(slot)
        gameFeedback("Gebäude vom Server bestätigt.")
    }

    /** Speichert den Ein/Aus-Schalter oder die Priorität eines Gebäudes. */
    private fun settings(building: BuildingState, prioritize: Boolean) {
        // If industry or its site is null, nothing is sent.
        industry?.site?.let { site ->
            val ordered = site.buildings.sortedBy(BuildingState::id).toMutableList()
            if (prioritize) {
                // The chosen building moves to the front: ids 3, 1, 2 with building 2 prioritized
                // become 2, 1, 3.
                ordered.removeAll { it.id == building.id }
                ordered.add(0, building)
            }
            val values = JSONArray()
            // Without prioritize, only the chosen building's enabled flag is flipped, and the full
            // list is sent.
            ordered.forEach { values.put(JSONObject().put("id", it.id).put("enabled", if (prioritize || it.id != building.id) it.enabled else !it.enabled)) }
            work {
                mutate("sites/${site.id}/settings", JSONObject().put("buildings", values))
                showBuildingPanel(building.slot)
                gameFeedback("Gebäudeeinstellung bestätigt.")
            }
        }
    }
}
