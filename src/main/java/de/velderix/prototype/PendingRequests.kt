/*
 * Persists at most one outgoing request in SharedPreferences so that it can be resent after a
 * failure. prepare stores it with a fresh request_id, and send replays it through Api, clearing it
 * on success or on final error codes. acceptVersion removes the older "pending" entry on the first
 * switch to version 2.
 */
package de.velderix.prototype

import android.content.SharedPreferences

import java.util.UUID

import org.json.JSONObject

internal class PendingRequests(private val prefs: SharedPreferences) {
    fun current() = prefs.getString("pending_v2", null)

    fun prepare(path: String, body: JSONObject) {
        // Refuses a new request while one is still stored, so an unconfirmed request is never
        // overwritten.
        check(current() == null) { "Bitte zuerst die ausstehende Anfrage wiederholen." }
        body.put("request_id", UUID.randomUUID().toString())
        check(prefs.edit().putString("pending_v2", JSONObject().put("path", path).put("body", body).toString()).commit()) { "Anfrage konnte nicht gespeichert werden." }
    }

    fun acceptVersion(): Boolean {
        // Returns true only on the first switch, and only if an old "pending" key existed.
        if (prefs.getString("economy_version", null) == "2") return false
        val hadOld = prefs.contains("pending")
        check(prefs.edit().remove("pending").putString("economy_version", "2").commit()) { "Versionswechsel konnte nicht gespeichert werden." }
        return hadOld
    }

    suspend fun send(api: Api): JSONObject? {
        val stored = current() ?: return null
        val request = JSONObject(stored)
        return try {
            api.request(request.getString("path"), request.getJSONObject("body")).also {
                // The entry is cleared only after a reply arrives; if commit fails, the entry
                // stays and a later send repeats it with the same request_id.
                check(prefs.edit().remove("pending_v2").commit()) { "Bestätigung konnte nicht gespeichert werden. Anfrage bitte wiederholen." }
            }
        } catch (e: ApiError) {
            // The pending request is dropped on these status codes; others keep it for a retry
            if (e.status in setOf(401, 403, 404, 409, 422, 426)) prefs.edit().remove("pending_v2").commit()
            throw e
        }
    }
}
