/*
 * Runs an automatic step upload at most once per interval, with a mutex keeping calls through
 * runIfDue from overlapping. runSync checks the token and due time, claims the interval, then
 * either resends a leftover step request or fetches the server state, reads steps for the range it
 * gives and sends them. Results are written as text to "step_auto_status" in the "connection"
 * preferences, which also hold the token, endpoint, source and timestamps.
 */
package de.velderix.prototype

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object AutoStepSync {
    /**
     * Ten minutes in milliseconds, the same delay the failure status text promises.
     */
    const val INTERVAL_MS = 600_000L

    val requestLock = Mutex()

    /**
     * The last attempt is read inside the lock, so a second caller sees the time the first one
     * claimed and returns false.
     */
    suspend fun runIfDue(context: Context): Boolean = requestLock.withLock {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("connection", Context.MODE_PRIVATE)
        val lastAttempt = prefs.getLong("step_auto_attempt", 0L)
        runSync(app, prefs, lastAttempt)
    }

    private suspend fun runSync(
        context: Context,
        prefs: SharedPreferences,
        lastAttempt: Long,
    ): Boolean {
        val token = prefs.getString("token", "").orEmpty()
        if (token.isBlank()) return false
        if (!due(System.currentTimeMillis(), lastAttempt)) return false

        val pendingRequests = PendingRequests(prefs)
        val crashedRequest = pendingRequests.current()?.let(::JSONObject)
        // A pending request for any other path stops the run without claiming the interval. Having
        // no pending request, or one for "steps/sync", lets the run go on.
        if (crashedRequest?.getString("path") !in setOf(null, "steps/sync")) return false

        // Claim this interval before doing Health Connect or network work,
        // so failures retry at most once per interval.
        prefs.edit().putLong("step_auto_attempt", System.currentTimeMillis()).apply()

        val source = StepSource.fromStored(prefs.getString("step_source", null))
        val endpoint = prefs.getString("url", "http://127.0.0.1:8027")!!
        val api = Api(endpoint, token)
        try {
            // A request left over from an earlier run is sent first and counts as this run's sync.
            if (crashedRequest != null) {
                pendingRequests.send(api)
                markSuccess(context)
                return true
            }
            val state = api.request("state")
            if (state.getJSONObject("player").getString("mode") != "health_connect") {
                prefs.edit().putString(
                    "step_auto_status",
                    "Automatische Schritte: nur für ein echtes Schrittkonto.",
                ).apply()
                return false
            }
            val reader = StepProviders.reader(context, source)
            val days = reader.read(
                state.getString("sync_from"),
                state.getString("sync_through"),
                state.getString("server_time"),
            )
            // Settings may change while steps are read. This check keeps steps read for one
            // account, server or source from being sent under another. The throw lands in the
            // generic catch, so the interval stays claimed.
            val unchanged = prefs.getString("token", "") == token &&
                prefs.getString("url", "http://127.0.0.1:8027") == endpoint &&
                StepSource.fromStored(prefs.getString("step_source", null)) == source
            if (!unchanged) {
                throw IllegalStateException("Verbindung oder Schrittquelle geändert; nächster Abgleich folgt später.")
            }
            val body = JSONObject().put("source", source.wireName).put("days", days)
            pendingRequests.prepare("steps/sync", body)
            pendingRequests.send(api)
            markSuccess(context)
            return true
        } catch (cancellation: CancellationException) {
            // A cancellation is no failure: restore the previous attempt time
            // so the next scheduled run is not delayed by it.
            prefs.edit().putLong("step_auto_attempt", lastAttempt).apply()
            throw cancellation
        } catch (exception: Exception) {
            prefs.edit().putString(
                "step_auto_status",
                "Automatischer Schritt-Abgleich: ${exception.message ?: "Verbindung fehlgeschlagen"} " +
                    "Nächster Versuch in 10 Minuten; manuelles Synchronisieren bleibt möglich.",
            ).apply()
            return false
        }
    }

    /**
     * Also sets the attempt time, so after a success the next automatic run waits a full interval
     * from now.
     */
    fun markSuccess(context: Context) {
        context.getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putLong(
            "step_auto_attempt",
            System.currentTimeMillis(),
        ).putLong(
            "step_auto_success",
            System.currentTimeMillis(),
        ).putString(
            "step_auto_status",
            "Schritte vom Server bestätigt. Bereits verbuchte Schritte bleiben dedupliziert.",
        ).apply()
    }

    /**
     * Example: with last at 500_000 and now at 1_000_000, the gap is 500_000 ms, below 600_000, so
     * the run is not due. At now 1_100_000 it is due.
     */
    fun due(now: Long, last: Long): Boolean {
        // Zero means no attempt was stored. A now before last, as after a clock change, also
        // counts as due.
        if (last == 0L || now < last) return true
        return now - last >= INTERVAL_MS
    }
}
