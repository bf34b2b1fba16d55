/*
 * Saves the typed URL and token, then reloads state over the new connection.
 */
package de.velderix.prototype

internal suspend fun MainActivity.saveConnection() {
    check(pending() == null) { "Erst die ausstehende Anfrage mit der bisherigen Verbindung abschließen." }
    prefs.edit()
        .putString("url", url.text.toString().trim())
        .putString("token", token.text.toString().trim())
        .commit()
    // Data cached from the old connection is dropped before the fresh state is rendered.
    state = null
    industry = null
    catalog = null
    lastLocation = null
    renderDroni()
    render(api().request("state"))
    status.text = "Verbunden."
}
