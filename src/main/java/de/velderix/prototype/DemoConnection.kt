/*
 * Registers a demo player on the typed server, stores the returned token with the URL, then shows
 * that player's state.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun MainActivity.demoConnection() {
    check(pending() == null) { "Erst die ausstehende Anfrage abschließen." }
    val serverUrl = url.text.toString().trim()
    val payload = Api(serverUrl, "").request("dev/player", JSONObject())

    prefs.edit()
        .putString("url", serverUrl)
        .putString("token", payload.getString("token"))
        .commit()

    // Copies the issued token into the input field, so a later save keeps it.
    token.setText(payload.getString("token"))

    render(api().request("state"))
    status.text = "DEMO aktiv. Keine echten Schrittdaten."
}
