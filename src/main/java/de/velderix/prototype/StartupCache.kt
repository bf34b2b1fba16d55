/*
 * Caches the last display state and device position in SharedPreferences, tagging each with a hash
 * of the stored url and token. Readers return null unless the tag matches the current hash, so
 * changing url or token hides old entries without deleting them. Restored positions carry the
 * provider cached-display, which savePosition skips, so a cached fix is never written back.
 */
package de.velderix.prototype

import android.content.SharedPreferences
import android.location.Location
import org.json.JSONObject
import java.security.MessageDigest

class StartupCache(private val prefs: SharedPreferences) {
    // Hex SHA-256 of server URL and token; cached entries are only used when it matches.
    private fun identity(): String {
        val value = "${prefs.getString("url", "")}|${prefs.getString("token", "")}"
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters; a
        // byte of -1 prints as ff.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun saveState(state: JSONObject) = prefs.edit()
        .putString("display_owner", identity())
        .putString("display_state", state.toString())
        .apply()

    fun state(): JSONObject? {
        if (prefs.getString("token", "").isNullOrBlank()) return null
        if (prefs.getString("display_owner", null) != identity()) return null
        // A missing or unparsable entry yields null instead of throwing.
        return runCatching { JSONObject(prefs.getString("display_state", "")!!) }.getOrNull()
    }

    fun savePosition(location: Location) {
        if (location.provider == "cached-display") return
        prefs.edit()
            .putString("position_owner", identity())
            .putString("display_position", JSONObject()
                .put("lat", location.latitude)
                .put("lon", location.longitude)
                .put("accuracy", location.accuracy)
                .put("time", location.time)
                .toString())
            .apply()
    }

    fun position(): Location? {
        // Unlike state(), no token check is made here; only the owner hash must match.
        if (prefs.getString("position_owner", null) != identity()) return null
        return runCatching {
            val value = JSONObject(prefs.getString("display_position", "")!!)
            Location("cached-display").apply {
                latitude = value.getDouble("lat")
                longitude = value.getDouble("lon")
                accuracy = value.getDouble("accuracy").toFloat()
                time = value.getLong("time")
                // Only wall-clock time is restored; the boot-relative timestamp is set to zero.
                elapsedRealtimeNanos = 0L
            }
        }.getOrNull()
    }
}
