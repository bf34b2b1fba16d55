/*
 * Builds the combat mission screens from the site's combat JSON. missions extracts the list,
 * report renders one mission as plain text, and card together with fill turn a mission into a
 * tagged vertical layout with text rows, an optional progress bar and a three-cell stats row. Each
 * card's tag carries the mission id, so refresh can later walk a view tree, find the card and
 * rebuild its content in place from a newer SiteState. prepare builds a separate panel where the
 * player picks a troop count, checks it against the free fighters and passes it to the send
 * callback. The "status" string drives the branches: only "running" shows a countdown, an
 * assessment and an end time.
 */
package de.velderix.prototype

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/** Bildschirmlogik für Kampfeinsätze. */
object CombatUi {
    /**
     * Returns an empty list when the site has no combat object or that object has no "missions"
     * array; getJSONObject throws if an entry is not an object.
     */
    fun missions(site: SiteState): List<JSONObject> {
        val array = site.combat?.optJSONArray("missions") ?: return emptyList()
        return (0 until array.length()).map(array::getJSONObject)
    }

    fun duration(seconds: Long): String {
        // Clamps negatives to zero and rounds up to whole minutes. For example, 61 s gives
        // (61+59)/60 = 2 minutes, 3661 s gives 62 minutes shown as "1 Std. 2 Min.", and 0 s gives
        // "0 Min.".
        val totalMinutes = (seconds.coerceAtLeast(0) + 59) / 60
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return if (hours > 0) {
            "$hours Std. $minutes Min."
        } else {
            "$totalMinutes Min."
        }
    }

    /**
     * Any status other than won or lost, including a missing one, is shown as still fighting.
     */
    private fun outcome(mission: JSONObject): String = when (mission.optString("status")) {
        "won" -> "SIEG"
        "lost" -> "NIEDERLAGE"
        else -> "KAMPF LÄUFT"
    }

    /**
     * Only running missions show a countdown; finished ones report the returned drone count, which
     * is 0 when the key is absent.
     */
    private fun time(mission: JSONObject): String = if (mission.optString("status") == "running") {
        if (mission.has("remaining_seconds")) {
            "Noch ${duration(mission.getLong("remaining_seconds"))}"
        } else {
            "Restzeit nach Serverupdate verfügbar"
        }
    } else {
        "${mission.optInt("returned")} Drohnen zurückgekehrt"
    }

    /**
     * An unknown or missing assessment falls back to the pending-update text.
     */
    private fun assessment(mission: JSONObject): String =
        when (mission.optString("assessment")) {
            "favored" -> "Überlegen · Sieg erwartet"
            "outmatched" -> "Unterlegen · Niederlage erwartet"
            else -> "Einschätzung nach Serverupdate verfügbar"
        }

    /**
     * Plain-text summary of the same data that fill lays out as views. getInt on "slot" throws
     * when the key is missing, unlike the opt lookups, which default to 0.
     */
    fun report(mission: JSONObject): String =
        buildString {
            append("${outcome(mission)} · ${FieldLabels.id(mission.getInt("slot"))}\n")
            append(time(mission))
            append("\nEigene: ${mission.optInt("remaining")} / ${mission.optInt("troops")} · ")
            // A dash stands in until the mission carries enemy_strength, since optInt alone would
            // print 0.
            append("Gegner zu Beginn: ${
                if (mission.has("enemy_strength")) {
                    mission.optInt("enemy_strength")
                } else {
                    "–"
                }
            }")
            append("\nVerluste: ${mission.optInt("losses")}")

            // The assessment and the no-reinforcement note are added only while the fight is
            // running.
            if (mission.optString("status") == "running") {
                append("\n")
                append(assessment(mission))
                append(
                    "\nKeine Verstärkung während dieses Einsatzes.",
                )
            }
        }


    fun card(panel: GamePanel, mission: JSONObject) {
        val view = LinearLayout(panel.body.context).apply {
            orientation = LinearLayout.VERTICAL
            // The tag is the only link refresh uses to match this card to fresh data. A missing id
            // becomes 0, so two missions without ids would share a tag.
            tag = "combatMission:${mission.optInt("id")}"
            setPadding(0, 12, 0, 20)
        }
        panel.body.addView(view)
        // fill builds the content after the container is attached, and refresh calls it again to
        // rebuild the same container.
        fill(view, mission)
    }
    /**
     * Searches the view tree depth-first. A tagged mission card is refilled from the matching
     * mission in site and not searched further; any other ViewGroup has each child visited
     * recursively.
     */
    fun refresh(root: View, site: SiteState) {
        val tag = root.tag as? String
        if (root is LinearLayout && tag?.startsWith("combatMission:") == true) {
            // If no mission in the new state has this id, the card keeps its old content.
            missions(site).firstOrNull { "combatMission:${it.optInt("id")}" == tag }?.let { mission ->
                fill(root, mission)
            }
            // Returns even when nothing matched, so a card's own children are never scanned as
            // further candidates.
            return
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                refresh(root.getChildAt(index), site)
            }
        }
    }
    private fun fill(view: LinearLayout, mission: JSONObject) {
        // Clears the old rows first so that repeated refreshes replace the content instead of
        // stacking it.
        view.removeAllViews()
        val running = mission.optString("status") == "running"
        fillText(view,
            "${FieldLabels.id(mission.getInt("slot"))} · ${outcome(mission)}",
            18f,
            GameStyle.cyan,
        )
        fillText(view, time(mission), 26f)
        // The bar appears only when the server supplies progress_percent. Values outside 0..100
        // are clamped, so 130 shows a full bar.
        if (mission.has("progress_percent")) {
            val bar = ProgressBar(
                view.context, null, android.R.attr.progressBarStyleHorizontal,
            ).apply {
                max = 100
                progress = mission.optInt("progress_percent").coerceIn(0, 100)
                progressTintList = ColorStateList.valueOf(GameStyle.cyan)
                // Tells accessibility services that the bar measures elapsed time, not the chance
                // of winning.
                contentDescription = "Zeitfortschritt $progress Prozent, kein Siegesfortschritt"
            }
            view.addView(bar, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                GameStyle.dp(view.context, 12),
            ))
        }

        // The default horizontal orientation places the three cells side by side.
        val stats = LinearLayout(view.context)
        listOf(
            "EIGENE ÜBRIG" to mission.optInt("remaining").toString(),
            "GEGNER ZU BEGINN" to if (mission.has("enemy_strength")) {
                mission.optInt("enemy_strength").toString()
            } else {
                "–"
            },
            "VERLUSTE" to mission.optInt("losses").toString(),
        ).forEach { (label, value) ->
            val cell = TextView(view.context).apply {
                text = "$value\n$label"
                textSize = 14f
                setTextColor(GameStyle.text)
                gravity = Gravity.CENTER
                setPadding(4, 16, 4, 16)
            }
            // Zero width with weight 1 splits the row into equal thirds regardless of text length.
            stats.addView(cell, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ))
        }
        view.addView(stats)

        fillText(
            view,
            "${mission.optInt("troops")} gestartet · Verluste laut letzter Gefechtsmeldung",
            12f,
            GameStyle.muted,
        )
        if (running) {
            fillText(
                view,
                assessment(mission),
                18f,
                if (mission.optString("assessment") == "outmatched") {
                    GameStyle.gold
                } else {
                    GameStyle.cyan
                },
            )
            if (mission.has("ends_at")) {
                val end = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(mission.getLong("ends_at") * 1000))
                fillText(view, "Ende: $end", 14f)
            }
            fillText(
                view,
                "Keine Verstärkung oder Rückruf. Überlebende kommen automatisch zurück.",
                14f,
                GameStyle.muted,
            )
        } else {
            // Any non-running status other than won, including an unknown one, gets the loss text
            // here, even though outcome labels that case as running.
            fillText(
                view,
                if (mission.optString("status") == "won") {
                    "Sieg allein schützt nicht dauerhaft. Ohne Garnison droht 6 Stunden " +
                        "nach Kampfende erneut eine Besetzung. Öffne „Verteidigung " +
                        "aufstellen“ und stationiere genügend Drohnen gegen die " +
                        "angekündigte NPC-Stärke."
                } else {
                    "Feld bleibt blockiert · neuen Einsatz mit mehr Drohnen planen."
                },
                14f,
            )
        }
        // Prefers observed_at and falls back to reported_at, both in epoch seconds. If neither key
        // exists, the value is 0 and the epoch start is shown in local time.
        val observed = mission.optLong("observed_at", mission.optLong("reported_at"))
        fillText(
            view,
            "Serverstand: ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(observed * 1000))}",
            12f,
            GameStyle.muted,
        )
    }

    /**
     * Creates a padded text row, appends it to view and also returns the TextView.
     */
    private fun fillText(
        view: LinearLayout,
        value: String,
        size: Float,
        color: Int = GameStyle.text,
    ): TextView = TextView(view.context).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, 8, 0, 8)
    }.also(view::addView)

    fun prepare(
        context: Context,
        site: SiteState,
        slot: Int,
        send: (Int) -> Unit,
    ) {
        // Caps the free fighter count at 100000 before converting to Int, so validation and the
        // preset arithmetic stay within Int range. With 0 fighters, the presets and the send
        // button are disabled.
        val maxTroops = site.fighters.coerceAtMost(100_000L).toInt()
        // The cast requires an Activity context; any other Context throws ClassCastException.
        val panel = GamePanel(context as Activity, "Einsatz · ${FieldLabels.id(slot)}")
        panel.text(
            "Freie Kampfdrohnen: ${site.fighters}\n" +
                "Im Einsatz: ${site.combat?.optInt("reserved") ?: 0} · Garnison: ${site.combat?.optInt("garrisoned") ?: 0}\n" +
                "Wähle die Truppenstärke. Nach dem Start siehst du " +
                "Gegnerstärke, Endzeit und Erfolgsaussicht.",
        )
        val troopInput = EditText(context).apply {
            setTextColor(GameStyle.text)
            setHintTextColor(GameStyle.muted)
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "Truppenstärke"
            contentDescription = "Truppenstärke"
            // Prefills the field with the full available force, capped as above.
            setText(if (maxTroops > 0) maxTroops.toString() else "0")
        }
        panel.body.addView(troopInput)

        val presets = LinearLayout(context)
        listOf(25, 50, 75, 100).forEach { percent ->
            presets.addView(Button(context).apply {
                text = "$percent%"
                isEnabled = maxTroops > 0
                isAllCaps = false
                setTextColor(GameStyle.cyan)
                background = GameStyle.button(context)
                setOnClickListener {
                    // Integer percentage of the capped force, raised to at least 1. For example,
                    // 25% of 7 is 175/100 = 1, and 25% of 3 is 75/100 = 0, which is raised to 1.
                    troopInput.setText(
                        if (maxTroops > 0) (maxTroops * percent / 100).coerceAtLeast(1).toString()
                        else "0",
                    )
                }
            }, LinearLayout.LayoutParams(
                0,
                GameStyle.dp(context, 56),
                1f,
            ))
        }
        panel.body.addView(presets)
        panel.text(
            "Deutliche Übermacht verkürzt neue Kämpfe; ähnlich starke Armeen " +
                "kämpfen länger.\n" +
                "Drohnen bleiben bis Einsatzende gebunden. Verluste möglich; " +
                "Überlebende kehren automatisch zurück.",
        )
        // The button is disabled when no fighters are free.
        panel.button("Drohnen entsenden", maxTroops > 0) {
            val count = troopInput.text.toString().toIntOrNull()
            // Rejects non-numeric text, zero, negatives and anything above the cap, showing the
            // error on the field and keeping the panel open.
            if (count == null || count !in 1..maxTroops) {
                troopInput.error = "Bitte 1 bis $maxTroops eingeben"
                return@button
            }
            // Feedback is set before send is called; the panel is not closed here.
            panel.feedback.text = "Drohnen starten …"
            send(count)
        }

    }
}
