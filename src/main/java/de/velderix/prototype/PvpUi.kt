/*
 * Builds the player-versus-player parts of a site's UI from the JSON held in SiteState. missions
 * and defending only read the pvp and territories data. choose and research add views to a
 * GamePanel and hand the player's choice back through a callback rather than sending anything
 * themselves.
 */
package de.velderix.prototype

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

object PvpUi {
    fun missions(site: SiteState): List<JSONObject> {
        // A null pvp object and an absent missions array both yield an empty list.
        val array = site.pvp?.optJSONArray("missions") ?: return emptyList()
        return (0 until array.length()).map(array::getJSONObject)
    }

    fun defending(site: SiteState, slot: Int): Boolean {
        // A slot with no territory is never counted as defended.
        val id = site.territories.find { it.optInt("slot") == slot }?.optInt("id") ?: return false
        val active = missions(site)
        if (active.isNotEmpty()) return active.any {
            it.optBoolean("defending") && it.optString("status") == "running" && it.optInt("territory_id") == id
        }
        return false
    }

    fun choose(activity: Activity, title: String, site: SiteState, remote: Boolean, send: (Int) -> Unit) {
        val panel = GamePanel(activity, title)
        panel.body.addView(
            IndustryMachineView(activity, "drone_factory"),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                GameStyle.dp(activity, 130),
            ),
        )
        panel.text("${site.fighters} Kampfdrohnen frei", 20)
        panel.text(
            if (remote) "Ohne Anwesenheit möglich." else "Angriff nur direkt am Ziel · frisches GPS wird geprüft.",
            13,
        )
        panel.text(
            "Echte Drohnenverluste möglich. Sieger besetzt das Außenfeld mit seinen überlebenden Drohnen. Heimat bleibt geschützt.",
            13,
        )
        // The field is prefilled with at most 100 drones, for example 100 when 250 are free and 7
        // when 7 are free.
        val count = EditText(activity).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setTextColor(GameStyle.text)
            setText(minOf(site.fighters, 100L).toString())
            contentDescription = "Kampfdrohnen entsenden"
        }
        panel.body.addView(count)
        panel.button("Drohnen entsenden", enabled = site.fighters > 0) {
            val amount = count.text.toString().toIntOrNull()
            // toIntOrNull also rejects text beyond the Int range. With 250 free drones, entering 0
            // or 251 shows the error, while 180 is passed to send.
            if (amount == null || amount !in 1..site.fighters || amount > 100_000) {
                count.error = "1 bis ${minOf(site.fighters, 100_000L)} wählen"
            } else send(amount)
        }
    }

    fun research(panel: GamePanel, site: SiteState, start: (String) -> Unit) {
        listOf("weapons" to "Waffentechnik", "armor" to "Panzerung").forEach { (kind, title) ->
            val row = site.research?.optJSONObject(kind) ?: return@forEach
            panel.text("$title · Stufe ${row.optLong("level")}", 20)
            panel.text(
                if (kind == "weapons") "+10 % Grundfeuerkraft je Stufe im PvP"
                else "+10 Panzerung je Stufe im PvP · Schaden wird reduziert, nie aufgehoben",
                13,
            )
            if (!row.isNull("ends_at")) {
                panel.text(
                    "Forschung läuft · noch ${(row.optLong("remaining_seconds") + 59) / 60} Min.",
                    15,
                    GameStyle.gold,
                )
            } else panel.button(
                "Weiterforschen · ${row.optInt("steel")} Stahl · " +
                    "${(row.optLong("next_seconds") + 59) / 60} Min.",
                enabled = site.steel >= row.optLong("steel"),
            ) { start(kind) }
        }
        panel.text(
            "Unbegrenzte Forschungsstufen. Forschung läuft offline weiter und bleibt nach Abriss erhalten.",
            12,
        )
    }
}
