/*
 * Handles a tap on a territory field of the current industry site: an active field opens its slot
 * view, a blocked field opens combat, and an unclaimed field goes through a two-tap
 * quote-then-confirm exchange with the game server. The first tap checks location permission,
 * reads or simulates the position, and stores a time-limited quote. A second tap on the same slot
 * within 45 seconds sends that quote to the confirm endpoint and merges the response into
 * `industry`. Smaller helpers turn building types and status codes into German labels, cache the
 * server catalog, and serialize position reads.
 */
package de.velderix.prototype

import android.Manifest
import android.os.SystemClock
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// This excerpt of MainActivity covers the territory action, building and status names,
// the catalog loader and the position reader. Members it uses from other parts:
//   var lastLocation: Location?
//   fun api(): Api
//   private fun work(action: suspend () -> Unit)
//   private fun openCombat(slot: Int)
//   private fun updateTerritoryPanel()
//   private fun openSlot(slot: Int)
class MainActivity : ComponentActivity() {
    /**
     * Makes concurrent `readPosition` calls wait, so only one `PositionReader` read runs at a
     * time.
     */
    private val locationMutex = Mutex()
    /**
     * Set when the permission dialog is launched from `performTerritoryAction`, so the action can
     * run again once permission is granted.
     */
    private var afterLocationPermission: (() -> Unit)? = null
    private lateinit var locationPermission: ActivityResultLauncher<Array<String>>

    var state: JSONObject? = null
    var catalog: JSONObject? = null
    var industry: IndustryState? = null
    private var locationActive = false

    var territoryMessage: TextView? = null
    private var selectedTerritory: Int? = null
    private var territoryPanel: GamePanel? = null
    private var territoryTarget: Pair<Double, Double>? = null
    /**
     * The quote payload waiting for a confirming second tap; it is only valid for
     * `territoryConfirmSlot` and for 45 seconds after `territoryQuotedAt` (an `elapsedRealtime`
     * value).
     */
    private var territoryQuote: JSONObject? = null
    private var territoryConfirmSlot: Int? = null
    private var territoryQuotedAt = 0L
    /**
     * Occupation details and the error message from a rejected quote, kept so
     * `updateTerritoryPanel` can show why this location is not possible.
     */
    private var territoryOccupation: JSONObject? = null
    private var territoryOccupationMessage: String? = null

    var busy = false

    /**
     * A name from the catalog wins; the built-in labels are used only when the catalog, its
     * `buildings` object or the entry for this type is missing, and any unlisted type is labeled
     * "Stahlwerk".
     */
    private fun buildingName(type: String): String {
        val catalogName = catalog?.optJSONObject("buildings")
            ?.optJSONObject(type)
            ?.optString("name")
        if (catalogName != null) return catalogName
        return when (type) {
            "solar" -> "Solaranlage"
            "mine" -> "Eisenmine"
            "drone_factory" -> "Drohnenfabrik"
            "weapons_factory" -> "Waffenfabrik"
            "warehouse" -> "Lager"
            "base" -> "Baustation / Lager"
            else -> "Stahlwerk"
        }
    }

    /**
     * Unknown status codes are returned unchanged, so new server states still show as their raw
     * code.
     */
    private fun statusName(value: String): String {
        return when (value) {
            "running" -> "Aktiv"
            "input" -> "Rohstoff fehlt"
            "power" -> "Strom fehlt"
            "storage" -> "Lager voll"
            "territory" -> "Außenfeld blockiert"
            "paused" -> "Pausiert"
            else -> value
        }
    }


    /**
     * Memoizes the catalog after the first successful request; calls made before that request
     * finishes each send their own request.
     */
    private suspend fun loadCatalog(): JSONObject {
        catalog?.let { return it }
        return api().request("catalog").also { catalog = it }
    }

    /**
     * Fails with a readable message if the activity is not at least STARTED, and gives up stale
     * fixes older than `maxAgeMs` (default 30 s) to `PositionReader.read`.
     */
    suspend fun readPosition(maxAgeMs: Long = 30_000L): android.location.Location = locationMutex.withLock {
        check(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "Zum Orten die App öffnen." }
        locationActive = true
        try {
            PositionReader(this).read(maxAgeMs)
        } finally {
            locationActive = false
        }
    }

    /**
     * Does nothing while `busy`, or when no slot is selected, there is no site, or the slot is not
     * among the site's territories; statuses other than the three handled ones are ignored.
     */
    private fun performTerritoryAction() {
        if (busy) return
        val slot = selectedTerritory ?: return
        val site = industry?.site ?: return
        val field = site.territories.firstOrNull { it.getInt("slot") == slot } ?: return
        when (field.getString("status")) {
            "active" -> {
                territoryPanel?.close()
                openSlot(slot)
            }
            "unclaimed" -> {
                // Claiming needs at least one free builder drone, because the confirm response
                // reports `available_builders` after one is used.
                if (site.builders < 1) {
                    territoryMessage?.text = "Eine freie Baudrohne wird benötigt."
                    return
                }
                // Example: quoted at 100000 ms and tapped at 146000 ms gives 46000 > 45000, so the
                // old quote is dropped and a fresh quote is requested below.
                if (territoryQuote != null && SystemClock.elapsedRealtime() - territoryQuotedAt > 45_000) {
                    territoryQuote = null
                    territoryConfirmSlot = null
                }
                // The second tap on the quoted slot confirms. The quote is cleared before `work`
                // starts, so a quick third tap cannot confirm the same quote again.
                territoryQuote?.takeIf { territoryConfirmSlot == slot }?.let { payload ->
                    territoryQuote = null
                    territoryConfirmSlot = null
                    work {
                        val confirmed = api().request("sites/${site.id}/territories/confirm", payload)
                        lastLocation = null
                        territoryMessage?.text = "Gebiet wurde erobert."
                        territoryPanel?.close()
                        openSlot(payload.getInt("slot"))
                        // Uses the current site if it still has the same id, otherwise the site
                        // captured at tap time, and replaces its actions and builder count with
                        // the server's values.
                        val clearBuilder = industry?.site?.takeIf { it.id == site.id }?.copy(
                            actions = confirmed.getJSONArray("actions"),
                            builders = confirmed.getLong("available_builders")
                        ) ?: site.copy(
                            actions = confirmed.getJSONArray("actions"),
                            builders = confirmed.getLong("available_builders")
                        )
                        // If `industry` became null meanwhile, it stays null.
                        industry = industry?.copy(
                            site = clearBuilder,
                            drive = confirmed.getLong("drive"),
                            waiting = RewardStorage.Counts(
                                count = confirmed.getLong("waiting_count"),
                                cores = confirmed.getLong("waiting_cores"),
                                batches = confirmed.getLong("waiting_batches")
                            )
                        )
                        // A `sector_id` object flagged `new` means the claim created a sector,
                        // which is then opened in `SectorActivity`.
                        val newSector = confirmed.optJSONObject("sector_id")?.takeIf { it.getBoolean("new") }
                        if (newSector != null) {
                            startActivity(SectorActivity.starterIntent(
                                this,
                                newSector.getString("id"),
                                moved = true
                            ))
                        }
                    }
                    return
                }
                // Demo mode skips the location permission requirement.
                val permitted = PositionReader(this).permitted() || industry?.demo == true
                if (!permitted) {
                    territoryMessage?.text = "Für dieses Gebiet wird dein genauer Standort benötigt."
                    // The retry runs only if the same slot is still selected when permission comes
                    // back.
                    afterLocationPermission = { selectedTerritory?.takeIf { it == slot }?.let { performTerritoryAction() } }
                    locationPermission.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                    return
                }
                work {
                    territoryMessage?.text = "Standort wird geprüft …"
                    // Outside demo mode, the site must support claiming at the current position.
                    check(site.claimAtPosition || industry?.demo == true) { "Bitte zuerst den Spielserver aktualisieren." }
                    val payload = JSONObject().put("slot", slot)
                    // Only debug builds in demo mode send a simulated position; every other case
                    // reads a real fix and caches it in `lastLocation`.
                    if (BuildConfig.DEBUG && industry?.demo == true) {
                        payload.put("simulate_position", true)
                    } else {
                        val location = readPosition().also { lastLocation = it }
                        payload.put("at_position", true).put("position", PositionReader.payload(location))
                    }
                    territoryTarget?.let { payload.put("target", JSONObject().put("latitude", it.first).put("longitude", it.second)) }
                    val quote = try {
                        api().request("sites/${site.id}/territories/quote", payload)
                    } catch (error: ApiError) {
                        // An occupation error is shown in the panel only while the user still has
                        // this slot selected; every other error is rethrown so `work` handles it.
                        if (selectedTerritory == slot && error.details?.has("occupation") == true) {
                            territoryOccupation = error.details.getJSONObject("occupation")
                            territoryOccupationMessage = error.message
                            territoryMessage?.text = "An diesem Standort nicht möglich"
                            updateTerritoryPanel()
                            return@work
                        }
                        throw error
                    }
                    territoryOccupation = null
                    territoryOccupationMessage = null
                    // A quote that arrives after the user has switched slots is discarded.
                    if (selectedTerritory != slot) return@work
                    val drive = quote.getLong("drive")
                    // Example: a price of 120 with 100 drive available adds "Dir fehlen 20
                    // Antrieb."
                    territoryMessage?.text = "Preis: $drive Antrieb · verfügbar: ${industry?.drive ?: 0L}" +
                        "\n1 Baudrohne arbeitet für dich und kehrt zurück." +
                        if ((industry?.drive ?: 0L) < drive) "\nDir fehlen ${drive - (industry?.drive ?: 0L)} Antrieb." else ""
                    territoryConfirmSlot = slot
                    // Reuses the quote payload (slot, position or simulation flag, target) with
                    // the quoted price added as `max_drive`, and that payload is what the
                    // confirming tap sends.
                    territoryQuote = payload.put("max_drive", drive)
                    territoryQuotedAt = SystemClock.elapsedRealtime()
                    updateTerritoryPanel()
                }
            }
            "blocked" -> {
                // Closes the territory panel before opening combat for this slot.
                territoryPanel?.close()
                openCombat(slot)
            }
        }
    }

}
