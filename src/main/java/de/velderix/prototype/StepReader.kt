/*
 * Reads per-day step totals from Health Connect and returns them as a JSON array of objects with
 * day and steps. read first calls allowed and throws if step read permission is not granted. It
 * then gets day windows from UtcWindows, capped at whichever is earlier of the server time and the
 * device clock. It sends one aggregate request per window.
 */
package de.velderix.prototype

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

class StepReader(context: Context) : StepProvider {
    private val client = HealthConnectClient.getOrCreate(context)
    val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))

    suspend fun allowed(): Boolean =
        client.permissionController.getGrantedPermissions().containsAll(permissions)

    override suspend fun read(from: String, through: String, serverTime: String): JSONArray {
        if (!allowed()) error("Schritt-Lesezugriff fehlt. Bitte Health Connect freigeben.")
        val result = JSONArray()
        // Nicht über die Serverzeit oder das aktuelle Gerätedatum hinaus lesen.
        val cutoff = minOf(Instant.parse(serverTime), Instant.now())
        for (window in UtcWindows.between(LocalDate.parse(from), LocalDate.parse(through), cutoff)) {
            val request = AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(window.start, window.end))
            val aggregate = client.aggregate(request)
            // A window without recorded steps gives a null total, which is stored as 0, so every
            // window still appears in the result.
            result.put(JSONObject().put("day", window.day.toString()).put("steps", aggregate[StepsRecord.COUNT_TOTAL] ?: 0L))
        }
        return result
    }
}
