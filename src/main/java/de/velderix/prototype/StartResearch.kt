/*
 * Asks for research of the given kind, then redraws the slot's panel even if the request throws.
 */
package de.velderix.prototype

import org.json.JSONObject

suspend fun MainActivity.startResearch(kind: String, slot: Int) {
    try { mutate("research", JSONObject().put("kind", kind)) }
    finally { showBuildingPanel(slot) }
}
