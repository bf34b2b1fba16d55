/*
 * Reads daily step aggregates from the selected source and posts them to steps/sync. It refuses
 * while a request is pending, and fetches and renders state before stopping any account whose mode
 * is not health_connect. The server's sync_from, sync_through and server_time bound the read.
 */
package de.velderix.prototype

import androidx.health.connect.client.HealthConnectClient

import org.json.JSONObject

internal suspend fun MainActivity.syncSteps() {
    if (pending() != null) throw IllegalStateException("Bitte zuerst die ausstehende Anfrage wiederholen.")
    val state = api().request("state")
    render(state)
    if (state.getJSONObject("player").getString("mode") != "health_connect") {
        throw IllegalStateException("Demo-Konto: Für echte Schritte ein eigenes Spielerkonto für echte Schritte einrichten.")
    }
    val source = stepSource()
    // Only the Health Connect source needs the SDK check; the Samsung source skips it.
    if (source == StepSource.HEALTH_CONNECT && HealthConnectClient.getSdkStatus(this) != HealthConnectClient.SDK_AVAILABLE) {
        throw IllegalStateException("Health Connect fehlt oder benötigt ein Update. Bitte über den Button einrichten.")
    }
    status.text = "Schritt-Aggregate werden gelesen …"
    val reader = StepProviders.reader(this, source)
    val days = reader.read(state.getString("sync_from"), state.getString("sync_through"), state.getString("server_time"))
    mutate("steps/sync", JSONObject().put("source", source.wireName).put("days", days))
    // This is reached only if mutate returns without throwing, so a failed post never marks
    // success.
    AutoStepSync.markSuccess(this)
    renderStepAutoStatus()
    // Any day above zero counts; an empty days array gives false and picks a not-found message.
    val hasSteps = (0 until days.length()).any { days.getJSONObject(it).getLong("steps") > 0 }
    status.text = if (hasSteps) {
        "Synchronisiert. Bereits verbuchte Schritte wurden nicht erneut gutgeschrieben."
    } else if (source == StepSource.SAMSUNG_HEALTH) {
        "Keine Samsung-Schritte gefunden. Samsung Health öffnen, Watch synchronisieren und später erneut versuchen; die laufende Minute wird noch nicht übernommen."
    } else {
        "Keine Schritte gefunden. Samsung Health öffnen, Watch synchronisieren und Schritt-Schreibzugriff in Health Connect prüfen."
    }
}
