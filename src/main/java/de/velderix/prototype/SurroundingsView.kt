/*
 * Renders a pannable, zoomable map of the player's surroundings and turns taps into callbacks.
 * Each onDraw paints, from bottom to top, the cached terrain backdrop, a dark veil, free-site
 * suggestions, place names, territory and home hex markers, the GPS fix, a scale bar and a status
 * caption. While drawing, drawMarker fills targets and slots, and onTouchEvent later reads them,
 * so a tap only matches what the last frame showed. The viewport holds the centre and span, and
 * pinch, drag, zoom() and center() change it; each change calls invalidate().
 */
package de.velderix.prototype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.location.Location
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

class SurroundingsView(context: Context) : View(context) {
    val viewport = MapViewport()
    /**
     * Replacing the site also resets the free-site overlay before the redraw.
     */
    var site: SiteState? = null
        set(value) { field = value; freeSites.clear(); invalidate() }
    var position: Location? = null
        set(value) { field = value; invalidate() }
    var terrain: OsmTerrain? = null
        set(value) { field = value; invalidate() }
    /**
     * Receives the detail text of a tapped marker.
     */
    var onMarker: ((String) -> Unit)? = null
    /**
     * Receives the slot of the tapped marker: 0 for home, the territory slot for fields, null for
     * the GPS marker.
     */
    var onSelection: ((Int?) -> Unit)? = null
    /**
     * Receives the latitude and longitude of a tapped free-site suggestion, only when no marker
     * was hit.
     */
    var onFreeSite: ((Double, Double) -> Unit)? = null
    /**
     * Height in pixels covered at the bottom by other UI; the scale bar and its caption are lifted
     * by this amount.
     */
    var bottomOverlay: Int = 0
        set(value) { field = value; invalidate() }
    private val freeSites = FreeSitesOverlay()
    /**
     * Maps each marker's detail text to its slot and is rebuilt every frame; markers that share a
     * detail text keep only the last slot.
     */
    private val slots = mutableMapOf<String, Int?>()
    private val backdrop = TerrainBackdrop()
    private val effects = WorldEffects()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * lastX and lastY hold the previous pointer position for pan deltas, startX and startY hold
     * where the gesture began, and moved becomes true once the gesture is a drag or pinch, which
     * suppresses tap handling.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var startX = 0f
    private var startY = 0f
    private var moved = false
    /**
     * Pinch zoom; onScale marks the gesture as moved so that lifting the fingers is not taken as a
     * tap.
     */
    private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            moved = true
            viewport.zoom(detector.scaleFactor)
            invalidate()
            return true
        }
    })
    /**
     * Hit rectangles paired with detail text, appended in draw order each frame.
     */
    private val targets = mutableListOf<Pair<RectF, String>>()

    init {
        contentDescription = "Umgebungskarte. Verschieben mit einem Finger, " +
            "zoomen mit zwei Fingern oder den Plus- und Minus-Tasten. " +
            "Heimat und Außenfelder sind markiert. Graue Waben zeigen freie Standortvorschläge."
        isFocusable = true
    }

    private fun dp(value: Int): Float = GameStyle.dp(context, value).toFloat()

    fun zoom(factor: Float) {
        viewport.zoom(factor)
        invalidate()
    }

    fun center(latitude: Double, longitude: Double) {
        viewport.center(latitude, longitude)
        invalidate()
    }

    /**
     * Projects coordinates to screen pixels around the view centre. Both axes scale by width /
     * span, so one unit has the same length horizontally and vertically; for example, span 2000 on
     * a 1000 px wide view gives 0.5 px per unit.
     */
    private fun point(lat: Double, lon: Double): PointF = PointF(
        width / 2f + (TerrainCoordinates.x(lon) - viewport.x) * width / viewport.span,
        height / 2f + (TerrainCoordinates.y(lat) - viewport.y) * width / viewport.span,
    )

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFF25333C.toInt())
        // The drawMarker calls below rebuild the hit targets and slots from scratch.
        targets.clear()
        slots.clear()
        val centerLat = TerrainCoordinates.latitude(viewport.y)
        val centerLon = TerrainCoordinates.longitude(viewport.x)
        // The backdrop re-renders only when the terrain, size, centre or span changed; otherwise
        // it reuses its bitmap.
        backdrop.draw(terrain, canvas, context, width, height, centerLat, centerLon, viewport.span)
        paint.style = Paint.Style.FILL
        // Translucent dark veil over the terrain so that markers and captions stand out.
        paint.color = 0x35071219
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        freeSites.draw(this, canvas, centerLat, centerLon, viewport.span)

        val labels = listOf(
            Triple("Heuchelhof", 49.7382114, 9.9580531),
            Triple("Rottenbauer", 49.7202015, 9.9680685),
            Triple("Reichenberg", 49.7315175, 9.9122892),
            Triple("Fuchsstadt", 49.6983844, 9.9715163),
        )
        labels.forEach { (name, lat, lon) ->
            val raw = point(lat, lon)
            val home = site?.let { point(it.latitude, it.longitude) }
            // tight is true when the label lies within 45 dp of the home marker on screen; only
            // then is the caption moved 72 dp to the left.
            val tight = home != null && hypot(raw.x - home.x, raw.y - home.y) < dp(45)
            // Labels that fall outside the width or within the top 40 dp are skipped.
            if (raw.x in 0f..width.toFloat() && raw.y in dp(40)..height.toFloat()) {
                // Shift place names aside when they would overlap the home marker
                val p = if (tight) PointF(raw.x - dp(72), raw.y) else raw
                drawCaption(canvas, name, p.x, p.y, GameStyle.muted)
            }
        }

        site?.let { state ->
            for (index in state.territories.indices) {
                val territory = state.territories[index]
                val slot = territory.getInt("slot")
                // Unclaimed territories get no marker.
                if (territory.getString("status") == "unclaimed") continue
                val label = FieldLabels.id(slot)
                val reach = FieldReach.evaluate(
                    position, territory.getDouble("latitude"), territory.getDouble("longitude")
                )
                // Active fields read as defended or unprotected depending on their garrison; any
                // other status falls back to the last label.
                val status = when (territory.getString("status")) {
                    "active" -> if (territory.getInt("garrison") > 0) "Verteidiger stationiert" else "Ungeschützt"
                    "blocked" -> "Blockiert"
                    "preparing" -> "Befestigung läuft"
                    else -> "Unerschlossen"
                }
                // Active fields are drawn cyan and all other drawn statuses gold.
                val color = when (territory.getString("status")) {
                    "unclaimed" -> FieldReach.color(reach)
                    "active" -> GameStyle.cyan
                    else -> GameStyle.gold
                }
                drawMarker(
                    canvas,
                    territory.getDouble("latitude"),
                    territory.getDouble("longitude"),
                    label,
                    "Außenfeld $label · $status · " +
                        "Garnison ${territory.getInt("garrison")} · ${reach.label}",
                    color,
                    slot
                )
            }
            // Home is drawn after the territories, so its hit target comes later in the list and
            // wins overlapping taps.
            drawMarker(
                canvas,
                state.latitude,
                state.longitude,
                "Heimat",
                "Deine Heimat · ${state.buildings.size} Gebäude",
                GameStyle.cyan,
                0
            )
        }

        position?.let { fix ->
            val mapped = point(fix.latitude, fix.longitude)
            // A fix older than 60 s is captioned as last position instead of Du.
            val stale = System.currentTimeMillis() - fix.time > 60_000L
            paint.color = 0x3355AAFF
            // The accuracy radius is metres scaled to pixels and never drops below 7 dp; for
            // example, 20 m at span 1000 on a 1000 px wide view gives 20 px.
            canvas.drawCircle(
                mapped.x,
                mapped.y,
                (fix.accuracy * width / viewport.span).coerceAtLeast(dp(7)),
                paint
            )
            drawMarker(
                canvas,
                fix.latitude,
                fix.longitude,
                if (stale) "Letzte Position" else "Du",
                "GPS-Messung · ±${fix.accuracy.toInt()} m · zum Aktualisieren Mein Standort wählen",
                0xFF7BC5FF.toInt()
            )
        }

        // The scale step grows as the view zooms out: 100 below span 1000, 500 below 4000,
        // otherwise 2000.
        val step = when {
            viewport.span < 1_000f -> 100
            viewport.span < 4_000f -> 500
            else -> 2_000
        }
        // For example, span 2000 on a 1080 px wide view picks step 500, which gives 500 · 1080 /
        // 2000 = 270 px.
        val scalePixels = step * width / viewport.span
        paint.color = GameStyle.text
        paint.strokeWidth = dp(2)
        canvas.drawLine(
            dp(14),
            height - bottomOverlay - dp(25),
            dp(14) + scalePixels,
            height - bottomOverlay - dp(25),
            paint
        )
        drawCaption(canvas, "$step m", dp(35), height - bottomOverlay - dp(8))
        val status = when {
            terrain == null -> "Karte wird geladen …"
            TerrainCoordinates.covered(centerLat, centerLon) -> "N ↑ · Würzburg Süd"
            else -> "Außerhalb der OSM-Abdeckung"
        }
        drawCaption(canvas, status, width / 2f, dp(165))
    }

    /**
     * Centres the text on x with y as the baseline, on a rounded dark box sized from the measured
     * text width plus 5 dp padding per side, reaching 13 dp above and 5 dp below the baseline. It
     * sets size, alignment and style itself because the shared paint may have been changed by
     * earlier drawing.
     */
    private fun drawCaption(canvas: Canvas, text: String, x: Float, y: Float, color: Int = GameStyle.text) {
        paint.textSize = dp(11)
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL
        val padding = dp(5)
        val half = paint.measureText(text) / 2 + padding
        paint.color = 0xE6071219.toInt()
        canvas.drawRoundRect(
            RectF(x - half, y - dp(13), x + half, y + dp(5)),
            dp(3),
            dp(3),
            paint
        )
        paint.color = color
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Draws one hex marker with its caption and state effect, and registers its detail text as a
     * hit target and in slots. Markers more than 24 dp beyond either side edge or outside the
     * vertical bounds return early, so they also cannot be tapped.
     */
    private fun drawMarker(
        canvas: Canvas,
        lat: Double,
        lon: Double,
        label: String,
        detail: String,
        color: Int,
        slot: Int? = null
    ) {
        val p = point(lat, lon)
        if (p.x < -dp(24) || p.x > width + dp(24) || p.y < 0 || p.y > height) return
        val r = dp(19)
        // Half height of a flat-topped regular hexagon with circumradius r, r · √3 / 2.
        val h = r * 0.8660254f
        val hex = Path().apply {
            moveTo(p.x - r / 2, p.y - h)
            lineTo(p.x + r / 2, p.y - h)
            lineTo(p.x + r, p.y)
            lineTo(p.x + r / 2, p.y + h)
            lineTo(p.x - r / 2, p.y + h)
            lineTo(p.x - r, p.y)
            close()
        }
        // The dark fill comes first, then the coloured outline over it, then the centre dot in the
        // same colour.
        paint.style = Paint.Style.FILL
        paint.color = 0xE6071219.toInt()
        canvas.drawPath(hex, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2)
        paint.color = color
        canvas.drawPath(hex, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(p.x, p.y, dp(4), paint)
        slots[detail] = slot
        val state = site
        // A slot counts as attacked when PvpUi reports it defending or a mission on that slot is
        // running; without a slot, -1 is passed to PvpUi.
        val attacked = state != null &&
            (
                PvpUi.defending(state, slot ?: -1) ||
                    CombatUi.missions(state).any {
                        slot != null && it.optInt("slot") == slot &&
                            it.optString("status") == "running"
                    }
                )
        val preparing = site?.territories?.any {
            slot != null && it.optInt("slot") == slot && it.optString("status") == "preparing"
        } == true
        // The combat effect takes priority over construction; the defense effect shows only when
        // neither applies and the territory has a garrison.
        if (attacked || preparing) {
            effects.draw(
                this,
                canvas,
                p.x,
                p.y,
                dp(29),
                if (attacked) WorldEffects.Kind.COMBAT else WorldEffects.Kind.CONSTRUCTION
            )
        }
        val defended = !attacked && !preparing && state?.territories?.any {
            slot != null && it.optInt("slot") == slot && it.optInt("garrison") > 0
        } == true
        if (defended) effects.draw(this, canvas, p.x, p.y, dp(29), WorldEffects.Kind.DEFENSE)
        val visibleLabel = if (attacked) "$label · KAMPF" else label
        drawCaption(canvas, visibleLabel, p.x, p.y + dp(37), color)
        // The hit area is 48 dp wide and reaches 35 dp below the centre so that it covers the
        // caption.
        targets += RectF(p.x - dp(24), p.y - dp(24), p.x + dp(24), p.y + dp(35)) to detail
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event goes to the scale detector first, so pinches are tracked alongside the pan
        // logic.
        scale.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps parent containers from intercepting the drag; this is released again on UP
                // or CANCEL.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                startX = event.x
                startY = event.y
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!scale.isInProgress && event.pointerCount == 1) {
                    val fromStart = hypot(event.x - startX, event.y - startY)
                    // Panning starts only once the finger has left the system touch slop around
                    // the start point; after that, each move pans by the delta since the previous
                    // event.
                    if (fromStart > ViewConfiguration.get(context).scaledTouchSlop) moved = true
                    if (moved) viewport.pan(event.x - lastX, event.y - lastY, width)
                }
                lastX = event.x
                lastY = event.y
                invalidate()
            }
            // A second finger rules out a tap for the rest of the gesture.
            MotionEvent.ACTION_POINTER_DOWN -> moved = true
            MotionEvent.ACTION_POINTER_UP -> {
                // Tracking continues from the pointer that stays down, so panning does not jump:
                // index 1 if index 0 lifted, otherwise 0.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
            MotionEvent.ACTION_UP -> {
                if (!moved) {
                    performClick()
                    // The last matching target wins, which is the marker drawn on top.
                    val marker = targets.lastOrNull { it.first.contains(event.x, event.y) }
                    if (marker != null) {
                        onMarker?.invoke(marker.second)
                        onSelection?.invoke(slots[marker.second])
                    } else {
                        // Free sites are tested only when no marker was hit.
                        freeSites.hit(event.x, event.y)?.let { (latitude, longitude) ->
                            onFreeSite?.invoke(latitude, longitude)
                        }
                    }
                }
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun onDetachedFromWindow() {
        // Releases the cached terrain bitmap when the view leaves the window.
        backdrop.clear()
        super.onDetachedFromWindow()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
