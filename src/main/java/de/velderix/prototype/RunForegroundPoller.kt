/*
 * The loops that run while MainActivity is started: the daily step check and the position poller
 * side by side, and the state observers that keep preparing territories and running buildings
 * current. Leaving STARTED cancels them all.
 */
package de.velderix.prototype

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun MainActivity.runForegroundPoller() = coroutineScope {
    launch { autoStepLoop() }
    launch { positionPoller() }
}

internal suspend fun MainActivity.observeTerritories() =
    observeState { site -> site.territories.any { it.optString("status") == "preparing" } }

internal suspend fun MainActivity.observeBuildings() =
    observeState { site -> site.buildings.any { it.status == "running" } }

// Every 10 s, while no action runs and the site has something in progress, fetches and renders the
// state; `polling` makes a new action wait until the fetch is done. A failed fetch is retried later.
private suspend fun MainActivity.observeState(inProgress: (SiteState) -> Boolean) {
    while (true) {
        delay(10_000)
        val site = industry?.site ?: continue
        if (busy || polling || !inProgress(site)) continue
        polling = true
        try { render(api().request("state")) } catch (e: ApiError) {} catch (e: java.io.IOException) {} finally { polling = false }
    }
}
