package de.velderix.prototype

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val monday: LocalDate = LocalDate.parse("2026-12-21")

    @Test
    fun dayWindowsAreUtcAndEndAtTheCutoff() {
        val windows = UtcWindows.between(monday, monday.plusDays(2), Instant.parse("2026-12-22T10:07:00Z"))
        assertEquals(listOf(monday, monday.plusDays(1)), windows.map { it.day })
        assertEquals(Instant.parse("2026-12-21T00:00:00Z"), windows[0].start)
        assertEquals(Instant.parse("2026-12-22T10:07:00Z"), windows[1].end)
    }

    @Test
    fun samsungBucketsSumPerDayAndRefuseOverlapsAndStraddles() {
        val windows = UtcWindows.between(monday, monday.plusDays(1), Instant.parse("2026-12-23T00:00:00Z"))
        val buckets = SamsungBuckets(windows)
        val start = Instant.parse("2026-12-21T08:00:00Z")
        buckets.add(SamsungBucket(start, start.plusSeconds(60), 40))
        buckets.add(SamsungBucket(start.plusSeconds(60), start.plusSeconds(120), 2))
        buckets.add(SamsungBucket(Instant.parse("2026-12-24T08:00:00Z"), Instant.parse("2026-12-24T08:01:00Z"), 9))
        assertEquals(mapOf(monday to 42L, monday.plusDays(1) to 0L), buckets.days())
        assertThrows(IllegalArgumentException::class.java) { buckets.add(SamsungBucket(start, start.plusSeconds(60), 1)) }
        val straddling = SamsungBuckets(windows)
        assertThrows(IllegalArgumentException::class.java) {
            straddling.add(SamsungBucket(Instant.parse("2026-12-21T23:59:30Z"), Instant.parse("2026-12-22T00:00:30Z"), 5))
        }
    }

    @Test
    fun fieldReachWeighsAccuracyAgainstDistance() {
        assertEquals(FieldReach.State.NEAR, FieldReach.classify(60f, 30f))
        assertEquals(FieldReach.State.UNCERTAIN, FieldReach.classify(80f, 30f))
        assertEquals(FieldReach.State.FAR, FieldReach.classify(140f, 30f))
        assertEquals(FieldReach.State.UNKNOWN, FieldReach.evaluate(null, 49.7, 9.9))
    }

    @Test
    fun viewportPansAgainstTheDragAndClampsZoom() {
        val viewport = MapViewport(x = 0f, y = 0f)
        viewport.pan(100f, 0f, 1000)
        assertEquals(-160f, viewport.x, 0.01f)
        viewport.zoom(100f)
        assertEquals(300f, viewport.span, 0.01f)
        viewport.center(49.73, 9.95)
        assertEquals(49.73, TerrainCoordinates.latitude(viewport.y), 1e-6)
        assertEquals(9.95, TerrainCoordinates.longitude(viewport.x), 1e-6)
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("rules", Context.MODE_PRIVATE)

    @Test
    fun pendingRequestIsDroppedOnRefusalAndKeptWhenTheServerCannotAnswer() {
        val prefs = prefs()
        val requests = PendingRequests(prefs)
        // Nothing listens on port 1: the request stays for a retry.
        requests.prepare("state", JSONObject())
        assertThrows(Exception::class.java) { runBlocking { requests.send(Api("http://127.0.0.1:1", "t")) } }
        assertNotNull(requests.current())
        assertThrows(IllegalStateException::class.java) { requests.prepare("state", JSONObject()) }
        // The stub server refuses an unknown token with 401: the request is dropped.
        GameHost.start()
        val error = assertThrows(ApiError::class.java) { runBlocking { requests.send(Api(GameHost.url, "unknown")) } }
        assertEquals(401, error.status)
        assertNull(requests.current())
    }
}
