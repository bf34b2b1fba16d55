/*
 * Declares a suspending read of step data for a time range, returning a JSONArray.
 */
package de.velderix.prototype

import org.json.JSONArray
import org.json.JSONException

interface StepProvider {
    @Throws(JSONException::class)
    suspend fun read(from: String, through: String, serverTime: String): JSONArray
}
