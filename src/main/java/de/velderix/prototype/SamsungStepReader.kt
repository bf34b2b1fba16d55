/*
 * Reads minute-level step totals from Samsung Health and returns one JSON object with day and
 * steps for each settled UTC day window. `requestAccess` should succeed before `read`, which
 * checks the READ permission again. `read` turns the date range into UTC windows, queries a
 * local-time range wide enough to cover them, pages through the results and feeds every bucket to
 * `SamsungBuckets` for validation and summing. `samsungCall` wraps both entry points so SDK
 * failures surface as IllegalStateException with user-facing messages.
 */
package de.velderix.prototype

import android.app.Activity
import android.content.Context

import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.error.AuthorizationException
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit
import com.samsung.android.sdk.health.data.request.Ordering

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/** Reads Samsung Health step aggregates. */
class SamsungStepReader(private val context: Context) : StepProvider {
    /**
     * The store is created on first use from the application context, so the reader does not hold
     * an Activity for the store.
     */
    private val store by lazy { HealthDataService.getStore(context.applicationContext) }
    private val permissions = setOf(Permission.of(DataTypes.STEPS, AccessType.READ))

    suspend fun requestAccess(activity: Activity): Boolean = samsungCall {
        // Asking again is skipped when the permission is already granted. Otherwise the result
        // reflects what the user granted.
        if (store.getGrantedPermissions(permissions).containsAll(permissions)) return@samsungCall true
        store.requestPermissions(permissions, activity).containsAll(permissions)
    }

    /**
     * The SDK's lower bound is inclusive and the upper bound is exclusive. Query
     * by host minutes, then enforce exact UTC instant containment per bucket.
     */
    override suspend fun read(from: String, through: String, serverTime: String): JSONArray = samsungCall {
        check(store.getGrantedPermissions(permissions).containsAll(permissions)) { "Samsung-Schrittzugriff fehlt. Bitte Samsung Health freigeben." }
        // Only time that has passed on both clocks counts, rounded down to the minute. For
        // example, a server time of 10:07:30 and a device time of 10:09 give 10:07.
        val zone = ZoneId.systemDefault(); val settled = minOf(Instant.parse(serverTime), Instant.now()).truncatedTo(ChronoUnit.MINUTES)
        val windows = UtcWindows.between(LocalDate.parse(from), LocalDate.parse(through), settled); check(windows.isNotEmpty()) { "Noch kein abgeschlossenes Schrittintervall. Bitte später erneut versuchen." }
        // The SDK filters by local time, so the query pads one day before and two days after the
        // windows' local dates. This guarantees that every UTC window lies inside the query for
        // any zone offset.
        val queryStart = windows.first().start.atZone(zone).toLocalDate().minusDays(1).atStartOfDay()
        val queryEnd = windows.last().end.atZone(zone).toLocalDate().plusDays(2).atStartOfDay()
        val buckets = SamsungBuckets(windows); val pageTokens = linkedSetOf<String>(); var nextPage: String? = null
        do {
            // The local-time filter depends on the zone, so a zone change between pages would
            // shift the buckets. The zone is rechecked here and again after the loop.
            check(ZoneId.systemDefault() == zone) { "Zeitzone wurde geändert. Bitte erneut synchronisieren." }
            val request = DataType.StepsType.TOTAL.requestBuilder.setLocalTimeFilterWithGroup(
                LocalTimeFilter.of(queryStart, queryEnd, true, false),
                LocalTimeGroup.of(LocalTimeGroupUnit.MINUTELY, 1)
            ).setOrdering(Ordering.ASC).setPageSize(1000).apply { if (nextPage != null) setPageToken(nextPage) }.build()
            val result = store.aggregateData(request)
            // A bucket without a value counts as zero steps.
            result.dataList.forEach { buckets.add(SamsungBucket(it.startTime, it.endTime, it.value ?: 0L)) }
            nextPage = result.pageToken?.takeIf { it.isNotBlank() }
            // A repeated page token stops the loop instead of cycling forever.
            check(nextPage == null || pageTokens.add(nextPage)) { "Samsung Health wiederholt eine Ergebnisseite. Bitte erneut versuchen." }
        } while (nextPage != null && pageTokens.size <= 100)
        check(nextPage == null) { "Samsung Health lieferte zu viele Ergebnisseiten." }; check(ZoneId.systemDefault() == zone) { "Zeitzone wurde geändert. Bitte erneut synchronisieren." }
        // Every window day appears, including days with zero steps, in window order.
        JSONArray().apply { buckets.days().forEach { (day, steps) -> put(JSONObject().put("day", day.toString()).put("steps", steps)) } }
    }

    /**
     * Cancellation is rethrown unchanged so that coroutine cancellation is not reported as a
     * Samsung error.
     */
    private suspend fun <T> samsungCall(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: ResolvablePlatformException) {
        // The resolution UI starts only when the reader was built with an Activity. The call still
        // fails, so the caller must retry afterwards.
        if (context is Activity && error.hasResolution) error.resolve(context)
        throw IllegalStateException("Samsung Health bitte installieren, aktualisieren oder fertig einrichten; danach erneut versuchen.", error)
    } catch (error: AuthorizationException) {
        throw IllegalStateException("Samsung-Zugriff nicht erlaubt. Schrittfreigabe und Samsung-Health-Entwicklermodus für diese Test-App prüfen.", error)
    } catch (error: HealthDataException) {
        throw IllegalStateException("Samsung Health konnte die Schritte nicht bereitstellen. Bitte Samsung Health öffnen und erneut versuchen.", error)
    }
}
