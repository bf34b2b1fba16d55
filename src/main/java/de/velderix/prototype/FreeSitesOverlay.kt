/*
 * Fetches nearby free sites from the server and draws them as grey hexagons on the map view,
 * recording a tap area for each. Each draw call checks the lifecycle and the stored token, then
 * builds a query key from position and radius. It starts a delayed request in the activity's scope
 * when that key changes or the last result is over 30 s old. Fetched points persist between draws
 * and are projected relative to the centre. hit reads the tap rectangles collected by the latest
 * draw.
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import org.json.JSONObject

class FreeSitesOverlay {
    private var job: Job? = null
    private var key = ""
    private var points = emptyList<Pair<Double, Double>>()
    private val targets = ArrayList<Pair<RectF, Pair<Double, Double>>>()
    private var checkedAt = 0L
    private var observing = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * findLast picks the most recently drawn marker where tap areas overlap.
     */
    fun hit(x: Float, y: Float) =
        targets.findLast { it.first.contains(x, y) }?.second

    fun clear() {
        targets.clear()
        key = ""
        points = emptyList()
        job?.cancel()
    }

    fun draw(view: View, c: Canvas, latitude: Double, longitude: Double, span: Float) {
        targets.clear()
        val owner = view.context as? ComponentActivity ?: return
        if (!observing) {
            observing = true
            // Registered once per overlay so that stopping the activity cancels the request and
            // drops cached points.
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStop(owner: LifecycleOwner) = clear()
            })
        }
        // Nothing is drawn when zoomed out past span 5000, near the poles, or while the activity
        // is not started.
        if (span > 5_000f || abs(latitude) > 85.0 ||
            !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) return
        val preferences = owner.getSharedPreferences("connection", Context.MODE_PRIVATE)
        val token = preferences.getString("token", "").orEmpty()
        if (token.isBlank()) return
        // Example: a 1080×2160 view at span 1000 gives 2 × 1000 × 0.65 = 1300; a square view at
        // span 200 gives 130, raised to 300.
        val radius = (max(1f, view.height.toFloat() / view.width.coerceAtLeast(1)) * span * 0.65f)
            .toInt().coerceIn(300, 2_400)
        // Position rounded to 1/4000 degree plus radius identifies a query
        val nextKey = "${(latitude * 4_000.0).roundToInt()}:${
            (4_000.0 * longitude).roundToInt()
        }:$radius"
        // Refetch when the key changes, or when no request is running and over 30 s have passed
        // since the last completed or failed one.
        if (nextKey != key || (job?.isActive != true &&
                SystemClock.elapsedRealtime() - checkedAt > 30_000)
        ) {
            key = nextKey
            points = emptyList()
            job?.cancel()
            job = owner.lifecycleScope.launch {
                // Waiting 350 ms lets quick successive redraws with new keys cancel this job
                // before any request is sent.
                delay(350)
                try {
                    val api = Api(
                        preferences.getString("url", "http://127.0.0.1:8027")!!,
                        token
                    )
                    val response = api.request(
                        "map/free-sites",
                        JSONObject().put("latitude", latitude).put("longitude", longitude)
                            .put("radius", radius)
                    )
                    ensureActive()
                    // Results are stored only if no newer query or clear changed the key
                    // meanwhile.
                    if (key == nextKey) {
                        val data = response.getJSONArray("points")
                        points = List(data.length()) {
                            val point = data.getJSONObject(it)
                            point.getDouble("latitude") to point.getDouble("longitude")
                        }
                        checkedAt = SystemClock.elapsedRealtime()
                        view.invalidate()
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    // Failures also stamp the time, so the next retry waits 30 s.
                    checkedAt = SystemClock.elapsedRealtime()
                }
            }
        }
        val density = view.resources.displayMetrics.density
        // Example: width 1080, span 5000 and density 3 give min(60, 21.6) = 21.6 px.
        val size = min(20 * density, view.width * 100 / span)
        val originX = TerrainCoordinates.x(longitude)
        val originY = TerrainCoordinates.y(latitude)
        for ((pointLat, pointLon) in points) {
            // Both axes scale by view.width / span, so horizontal and vertical map units match on
            // screen.
            val x = view.width / 2f + (TerrainCoordinates.x(pointLon) - originX) *
                    view.width / span
            val y = view.height / 2f + (TerrainCoordinates.y(pointLat) - originY) *
                    view.width / span
            if (x < -size || x > view.width + size ||
                y < -size || y > view.height + size
            ) continue
            // Tap areas reach at least 24 dp from the centre even when markers are small.
            val hitSize = max(size, 24 * density)
            targets.add(RectF(x - hitSize, y - hitSize, x + hitSize, y + hitSize) to
                (pointLat to pointLon))
            val hexagon = Path().apply {
                repeat(6) {
                    val angle = Math.PI * it / 3
                    val pixelX = x + size * cos(angle).toFloat()
                    val pixelY = y + size * sin(angle).toFloat()
                    if (it == 0) moveTo(pixelX, pixelY) else lineTo(pixelX, pixelY)
                }
                close()
            }
            paint.style = Paint.Style.FILL
            paint.color = 0x607b8791
            c.drawPath(hexagon, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4 * density
            paint.color = 0xb0091720.toInt()
            c.drawPath(hexagon, paint)
            paint.strokeWidth = 1.5f * density
            paint.color = 0xe0b0bec5.toInt()
            c.drawPath(hexagon, paint)
            paint.strokeWidth = 2 * density
            c.drawLine(x - size * 0.20f, y, x + size * 0.20f, y, paint)
            c.drawLine(x, y - size * 0.20f, x, y + size * 0.20f, paint)
        }
        if (points.isNotEmpty()) {
            paint.style = Paint.Style.FILL
            paint.textSize = 10 * density
            paint.textAlign = Paint.Align.CENTER
            paint.color = 0xffbdc8cf.toInt()
            c.drawText(
                "Graue Wabe antippen · aus 30 m einnehmen",
                view.width / 2f,
                view.height * .79f,
                paint
            )
        }
        // Redraws every 30 s while visible, which also drives the periodic refetch.
        if (view.isShown) view.postInvalidateDelayed(30_000)
    }
}
