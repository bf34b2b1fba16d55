/*
 * Renders freshly fetched server state, then reopens the PvP HQ view.
 */
package de.velderix.prototype

internal suspend fun MainActivity.refreshPvpHq() {
    render(api().request("state"))
    openPvpHq()
}
