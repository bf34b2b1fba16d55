/*
 * Adds 500 development steps to today's count on a demo account: it reads the state, finds the
 * credited steps for the sync day, and syncs that total plus 500.
 */
package de.velderix.prototype

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MainActivity.simulateSteps() {
    check(pending() == null) { "Erst die ausstehende Anfrage abschließen." }
    val snapshot = api().request("state")

    check(snapshot.getJSONObject("player").getString("mode") == "demo") {
        "Simulation nur auf einem Demo-Konto möglich."
    }

    val today = snapshot.getString("sync_through")
    val days = snapshot.getJSONArray("step_days")

    // Stays 0 when no entry matches the day, so 500 is sent; with duplicate entries the last one
    // wins.
    var current = 0

    for (i in 0 until days.length()) {
        if (days.getJSONObject(i).getString("day") == today) {
            current = days.getJSONObject(i).getInt("credited_steps")
        }
    }

    val body = JSONObject()
        .put("source", "development")
        .put(
            "days",
            JSONArray().put(
                JSONObject()
                    .put("day", today)
                    .put("steps", current + 500)
            )
        )

    mutate("steps/sync", body)
    status.text = "500 Entwicklungsschritte synchronisiert."
}
