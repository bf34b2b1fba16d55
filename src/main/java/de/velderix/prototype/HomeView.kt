/*
 * Draws the player's home area as a map screen and switches to a zoomed-in building view for one
 * slot. The map screen shows a terrain backdrop, free-site suggestions, a hex cell for the home
 * and for each claimed territory, effects, labels and on-screen controls. Every onDraw clears and
 * refills the targets map of hit regions, and onTouchEvent hit-tests against the regions from the
 * last frame, so touch handling relies on a completed draw. Pressing a non-negative target on the
 * map starts the holdFrame loop, which fills an outline and then either calls onFortify for an
 * unclaimed field or opens detail mode. A short, unmoved tap goes to the callbacks or controls
 * instead, while one-finger drags and pinches change camera.viewport outside detail mode.
 */
package de.velderix.prototype

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.location.Location
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration

import org.json.JSONObject

class HomeView(context: Context) : View(context) {
    private val backdrop = TerrainBackdrop()
    private val freeSites = FreeSitesOverlay()
    private val effects = WorldEffects()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint().apply { isFilterBitmap = false }
    /**
     * Sheet of building icons laid out as 3 columns by 2 rows. Icon index i is taken from column i
     * % 3 and row i / 3, so index 4 comes from column 1, row 1.
     */
    private val sprites = BitmapFactory.decodeResource(resources, R.drawable.industry_sprites_v1)
    /**
     * LinkedHashMap keeps drawing order, so lastOrNull in ACTION_DOWN picks the region registered
     * last. For example, the claim button wins over a hex cell it overlaps.
     */
    private val targets = LinkedHashMap<Int, Region>()
    val camera = HomeCamera()
    /**
     * Replacing the site drops the current free-site suggestions and rebuilds the accessibility
     * description from the territory count, which is 0 for a null site.
     */
    var site: SiteState? = null
        set(value) { field = value; freeSites.clear(); contentDescription = "Heimatgebiet mit ${value?.territories?.size ?: 0} Außenfeldern. Gebiete liegen an ihren tatsächlichen Koordinaten. Graue Waben zeigen freie Standortvorschläge. Waben sind Standortmarker, keine Grundstücksgrenzen. Mit einem Finger verschieben, mit zwei Fingern zoomen. Alle Gebiete sind auch über Gebiete bedienbar. Gebäudeansicht per langem Drücken oder über Gebäude ansehen öffnen."; mapDescription = contentDescription; invalidate() }
    /** The map's description, put back when the building view closes. */
    private var mapDescription: CharSequence? = null
    var terrain: OsmTerrain? = null
        set(value) { field = value; invalidate() }
    var position: Pair<Double, Double>? = null
        set(value) { field = value; invalidate() }
    var fix: Location? = null
        set(value) {
            field = value
            // The third argument is false only for a fix whose provider is "cached-display".
            // onDraw uses the same provider check to label the position marker as a last known
            // location.
            value?.let { camera.location(it.latitude, it.longitude, it.provider != "cached-display") }
            invalidate()
        }
    var onSlot: ((Int) -> Unit)? = null
    var onFortify: ((Int) -> Unit)? = null
    var onBuildingSlot: ((Int) -> Unit)? = null
    var onFreeSite: ((Double, Double) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    /**
     * Target id found under the finger at ACTION_DOWN, or null if the press hit no region. onDraw
     * also reads it to highlight the pressed cell or building slot.
     */
    private var downSlot: Int? = null
    var detailSlot: Int? = null
        private set
    /**
     * Detail-mode animation fraction, running 0 to 1 while detail opens and reset to 1 by
     * exitDetail.
     */
    private var zoom = 1f
    private var zoomAnimator: ValueAnimator? = null
    private var holdStarted = 0L
    private var holdProgress = 0f
    /**
     * Set once a hold fills completely. ACTION_MOVE then stops panning, and ACTION_UP ignores the
     * rest of that gesture.
     */
    private var holdCompleted = false
    private var lastX = 0f; private var lastY = 0f
    private val holdFrame = object : Runnable { override fun run() {
        // A cleared downSlot ends the loop without rescheduling, which is how cancelHold's
        // removeCallbacks is backed up.
        val slot = downSlot ?: return
        val unclaimed = site?.territories?.firstOrNull { it.optInt("slot") == slot }?.optString("status") == "unclaimed"
        if (site == null || detailSlot != null) { cancelHold(); return }
        // Fill time is 2000 ms on an unclaimed slot and 650 ms otherwise, clamped to 0..1. For
        // example, 325 ms into a hold on an active field gives 0.5.
        holdProgress = ((SystemClock.uptimeMillis() - holdStarted) / (if (unclaimed) 2000f else 650f)).coerceIn(0f, 1f)
        invalidate()
        // Reschedules itself about every 16 ms until full.
        if (holdProgress >= 1f) { holdCompleted = true; if (unclaimed) onFortify?.invoke(slot) else enterDetail(slot) } else postDelayed(this, 16)
    }}
    private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Pinching is refused in detail mode. Starting a pinch marks the gesture as moved, so the
        // final release cannot count as a tap.
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean { if (detailSlot != null) return false; moved = true; cancelHold(); camera.interact(); return true }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val vp = camera.viewport
            val old = vp.span
            vp.zoom(detector.scaleFactor)
            // Shifts the center toward the pinch focus by the span change scaled to pixels. For
            // example, span 1000 to 800 with the focus 100 px right of center on a 1000 px wide
            // view adds 20 to x. The vertical shift also divides by width.
            vp.x += (detector.focusX - width / 2f) * (old - vp.span) / width.coerceAtLeast(1)
            vp.y += (detector.focusY - height / 2f) * (old - vp.span) / width.coerceAtLeast(1)
            invalidate(); return true
        }
    })

    private fun dp(v: Int) = GameStyle.dp(context, v).toFloat()

    /**
     * Detail opens only for slot 0 or a slot whose territory exists and is not unclaimed; any
     * other slot returns with nothing changed.
     */
    fun enterDetail(slot: Int) { if (site == null || slot != 0 && site?.territories?.any { it.optInt("slot") == slot && it.optString("status") != "unclaimed" } != true) return; cancelHold()
        detailSlot = slot; contentDescription = "Gebäudeansicht ${if (slot == 0) "Heimat" else FieldLabels.id(slot)}. Gebäude antippen, um Optionen zu öffnen."; zoomAnimator?.cancel()
        // Animates zoom from 0 to 1 over 420 ms and redraws on every frame.
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f).apply { duration = 420; addUpdateListener { zoom = it.animatedValue as Float; invalidate() }; start() }
    }
    /**
     * Returns false when detail mode was not open, so a caller can tell whether anything was
     * closed.
     */
    fun exitDetail(): Boolean { if (detailSlot == null) return false; cancelHold(); zoomAnimator?.cancel(); detailSlot = null; contentDescription = mapDescription; zoom = 1f; invalidate(); return true }
    /**
     * Called on each new press, on a move past the touch slop, on pinch start, on cancel and on
     * release. After any of these, no stale progress ring stays drawn.
     */
    fun cancelHold() { removeCallbacks(holdFrame); downSlot = null; holdProgress = 0f; invalidate() }

    override fun onDetachedFromWindow() { backdrop.clear(); cancelHold(); zoomAnimator?.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        // Regions from the previous frame are dropped here, and every element drawn below
        // registers its own again.
        super.onDraw(c); targets.clear()
        c.drawColor(0xFF25333C.toInt())
        // The site's coordinates go to the camera on every frame, before the viewport is read.
        site?.let { camera.fallback(it.latitude, it.longitude) }
        val source = camera.viewport
        val viewport = HomeMapFrame(source.x, source.y, source.span)
        val currentTerritory = site?.territories?.firstOrNull { it.optInt("slot") == detailSlot }
        // Detail mode centers on the selected territory. If no territory matches detailSlot, as
        // for the home slot 0, it falls back to the site and then to fixed coordinates. The map
        // mode converts the viewport center instead.
        val centerLatitude = if (detailSlot != null) currentTerritory?.optDouble("latitude") ?: (site?.latitude ?: 49.7382114) else TerrainCoordinates.latitude(viewport.y)
        val centerLongitude = if (detailSlot != null) currentTerritory?.optDouble("longitude") ?: (site?.longitude ?: 9.9580531) else TerrainCoordinates.longitude(viewport.x)
        // The span shrinks from 1100 at zoom 0 to 450 at zoom 1, so the backdrop zooms in along
        // with the entry animation.
        val displaySpan = if (detailSlot != null) 1100f - zoom * 650f else viewport.span
        backdrop.draw(terrain, c, context, width, height, centerLatitude, centerLongitude, displaySpan)
        // Detail mode returns here, so no hex cells or map controls register targets while it is
        // open.
        if (detailSlot != null) { drawBuildings(c); return }
        paint.color = 0x35071219; c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        freeSites.draw(this, c, centerLatitude, centerLongitude, viewport.span)
        // The hex radius is 36 dp, capped at 9.5% of the width. h is the radius times sin 60°,
        // which is half the height of a flat-topped hexagon.
        val radius = minOf(dp(36), width * .095f); val h = radius * .8660254f
        val cells = mutableListOf<Pair<Int, Pair<Float, Float>>>()
        site?.let { home ->
            cells += 0 to viewport.point(home.latitude, home.longitude, width, height)
            // Unclaimed territories get no cell; the only way to reach them is the claim button
            // drawn at the end.
            home.territories.filter { it.optString("status") != "unclaimed" }.forEach { territory -> cells += territory.getInt("slot") to viewport.point(territory.getDouble("latitude"), territory.getDouble("longitude"), width, height) }
        }
        // Slots with a running combat mission, joined with slots that PvpUi reports as being
        // defended.
        val conflicts = site?.let { CombatUi.missions(it).filter { mission -> mission.optString("status") == "running" }.map { mission -> mission.optInt("slot") }.toSet() + it.territories.filter { territory -> PvpUi.defending(it, territory.optInt("slot")) }.map { territory -> territory.optInt("slot") }.toSet() } ?: emptySet()
        cells.forEach { (slot, p) ->
            val state = site?.territories?.firstOrNull { it.optInt("slot") == slot }
            // From slot 6 up, a cell needs a territory entry to be drawn. The home cell passes
            // because its slot is 0.
            if (slot >= 6 && state == null) return@forEach
            val (cx, cy) = p
            // Cells entirely off screen are skipped and register no target.
            if (cx < -radius || cx > width + radius || cy < -radius || cy > height + radius) return@forEach
            // Six vertices of a flat-topped hexagon, starting at the top-left corner and going
            // clockwise.
            val path = Path().apply { moveTo(cx-radius/2,cy-h); lineTo(cx+radius/2,cy-h); lineTo(cx+radius,cy); lineTo(cx+radius/2,cy+h); lineTo(cx-radius/2,cy+h); lineTo(cx-radius,cy); close() }
            val status = state?.optString("status")
            // Reach for an unclaimed field is measured at the fix itself, or at the view center
            // when there is no fix. Every other field is measured at its own coordinates.
            val reach = if (state == null) null else FieldReach.evaluate(fix, if (status == "unclaimed") fix?.latitude ?: centerLatitude else state.optDouble("latitude"), if (status == "unclaimed") fix?.longitude ?: centerLongitude else state.optDouble("longitude"))
            // Colors are picked in this order: home first, then active, then blocked or preparing,
            // then an unclaimed field tinted by its reach, and muted for everything else.
            val edge = when { slot == 0 -> 0xFFC4F8FA.toInt(); status == "active" -> GameStyle.cyan; status == "blocked" || status == "preparing" -> GameStyle.gold; status == "unclaimed" && reach != null -> FieldReach.color(reach); else -> GameStyle.muted }
            paint.style = Paint.Style.FILL; paint.color = if (downSlot == slot) 0xE6382851.toInt() else 0xC9071820.toInt(); c.drawPath(path, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1); paint.color = if (downSlot == slot) 0xFF9569FF.toInt() else edge
            paint.pathEffect = if (status == "unclaimed") DashPathEffect(floatArrayOf(dp(4), dp(3)), 0f) else null
            c.drawPath(path, paint); paint.pathEffect = null
            // A second rim is drawn at 91% size around the center at alpha 0x41, and the alpha is
            // restored afterwards.
            c.save(); c.scale(.91f,.91f,cx,cy); paint.alpha = 0x41; c.drawPath(path, paint); c.restore(); paint.alpha = 0xFF
            paint.strokeWidth = dp(2); c.drawLine(cx-.43f*radius,cy-h,cx-.13f*radius,cy-h,paint); c.drawLine(cx+.43f*radius,cy+h,cx+.13f*radius,cy+h,paint)
            paint.style = Paint.Style.FILL
            // The progress ring traces the hexagon from its top-left vertex. For example, a
            // progress of 0.5 covers three of the six edges.
            if (downSlot == slot && holdProgress > 0f) { val partial = Path(); PathMeasure(path,true).getSegment(0f,PathMeasure(path,true).length*holdProgress,partial,true); paint.style=Paint.Style.STROKE; paint.strokeWidth=dp(4); paint.color=GameStyle.cyan; c.drawPath(partial,paint); paint.style=Paint.Style.FILL }
            if (reach != null && status != "unclaimed") { paint.color = FieldReach.color(reach); paint.textAlign = Paint.Align.CENTER; paint.textSize = dp(7); c.drawText(reach.label, cx, cy - h*.72f, paint) }
            val building = site?.buildings?.firstOrNull { it.slot == slot }
            if (building != null) {
                // Both warehouse and base map to icon 0, both factory types map to icon 4, and
                // unknown types use icon 5.
                val icon = when(building.type){"warehouse","base"->0;"mine"->1;"solar"->2;"steelworks"->3;"drone_factory","weapons_factory"->4;else->5}
                val cols = 3; val rows = 2; val fw = sprites.width / cols; val fh = sprites.height / rows; val size = radius * 1.08f
                // The destination is a square of side 1.08 times the radius, placed two thirds
                // above the cell center.
                c.drawBitmap(sprites, Rect((icon % cols) * fw, (icon / cols) * fh, ((icon % cols) + 1) * fw, ((icon / cols) + 1) * fh), RectF(cx - size/2, cy - size*.67f, cx + size/2, cy + size*.33f), bitmapPaint)
            } else { paint.color = edge; paint.textAlign = Paint.Align.CENTER; paint.textSize = dp(22); c.drawText(if(slot==0) "⌂" else "+", cx, cy+dp(2), paint) }
            // Only one effect is shown, in this order: combat, construction, defense (any
            // garrison), production.
            val effect = if (slot in conflicts) WorldEffects.Kind.COMBAT else if (status == "preparing") WorldEffects.Kind.CONSTRUCTION else if ((state?.optInt("garrison") ?: 0) > 0) WorldEffects.Kind.DEFENSE else if (building?.status == "running") WorldEffects.Kind.PRODUCTION else null
            effect?.let { effects.draw(this, c, cx, cy - radius * .05f, radius * .9f, it) }
            paint.textSize = dp(10); paint.textAlign = Paint.Align.CENTER; paint.color = edge; c.drawText(if (slot == 0) "HEIMAT" else FieldLabels.id(slot), cx, cy + h*.65f, paint)
            // The status line is drawn only for slots 6 and up. Combat overrides the territory
            // status.
            if (slot >= 6) { paint.textSize = dp(8); c.drawText(if (slot in conflicts) "KAMPF LÄUFT" else when (status) { "active" -> "${state!!.optInt("garrison")} VERTEIDIGER"; "preparing" -> "BEFESTIGUNG"; "reserved" -> "PvP-RESERVIERT"; "blocked" -> "BLOCKIERT"; else -> if (reach==FieldReach.State.NEAR) "FREIER PLATZ ›" else reach?.label ?: "ANTIPPEN" }, cx, cy + h*.86f, paint) }
            // The hit region follows the hexagon outline, clipped to the view bounds.
            targets[slot] = Region(); targets[slot]!!.setPath(path, Region(0,0,width,height))
        }
        position?.let { position -> val (px,py)=viewport.point(position.first,position.second,width,height); paint.style=Paint.Style.FILL; paint.color=0xFF7BC5FF.toInt(); c.drawCircle(px,py,dp(5),paint); paint.textAlign=Paint.Align.CENTER; paint.textSize=dp(11); c.drawText(if(fix?.provider=="cached-display") "Letzter Standort" else "Du", px,py-dp(12),paint) }
        paint.style=Paint.Style.FILL; paint.textAlign=Paint.Align.CENTER; paint.textSize=dp(10); paint.color=GameStyle.text
        // Only the first matching message is shown: missing terrain, then no coverage, then
        // preview without site or position, then the normal caption.
        c.drawText(when {
            terrain == null -> "Gelände wird geladen"
            !TerrainCoordinates.covered(centerLatitude, centerLongitude) -> "Keine OSM-Abdeckung"
            site == null && position == null -> "Vorschau Heuchelhof · kein GPS"
            else -> "OSM-Gelände · N ↑"
        }, width / 2f, height * .72f, paint)
        paint.color=GameStyle.muted; c.drawText("Verschieben · Mit zwei Fingern zoomen", width / 2f, height * .745f, paint)
        // The scale bar length is picked from the span. For example, a span of 1500 gives 200 m,
        // which on a 1080 px wide view is 1080 × 200 / 1500 = 144 px.
        val scaleMeters = when { viewport.span < 700 -> 100; viewport.span < 2000 -> 200; viewport.span < 10000 -> 1000; viewport.span < 50000 -> 5000; else -> 50000 }
        val scalePixels = width * scaleMeters / viewport.span; paint.color=GameStyle.text; paint.strokeWidth=dp(2)
        c.drawLine(width/2f-scalePixels/2,height*.77f,width/2f+scalePixels/2,height*.77f,paint); c.drawText("${if(scaleMeters>=1000) "${scaleMeters/1000} km" else "$scaleMeters m"}", width/2f,height*.77f+dp(14),paint)
        // Control ids: -3 zooms out, -4 zooms in, and -5 recenters. The recenter control exists
        // only while a position is known.
        mapControl(c,-3,"−",width*.12f,width*.27f); mapControl(c,-4,"+",width*.73f,width*.88f); if(position != null) mapControl(c,-5,"Mein Standort",width*.29f,width*.71f)
        // The claim button belongs to the first unclaimed territory and is registered under that
        // territory's slot, after the cells, so it takes overlapping touches.
        site?.territories?.firstOrNull { it.optString("status") == "unclaimed" }?.let { field ->
            val rect = RectF(width*.15f,height*.82f-dp(24),width*.85f,height*.82f+dp(24)); paint.color=GameStyle.panel; c.drawRoundRect(rect,dp(4),dp(4),paint); paint.style=Paint.Style.STROKE; paint.color=GameStyle.cyan; c.drawRoundRect(rect,dp(4),dp(4),paint); paint.style=Paint.Style.FILL
            paint.textSize=dp(14); c.drawText("+ Gebiet erschließen",width/2f,rect.centerY()+dp(5),paint); targets[field.getInt("slot")] = Region(rect.left.toInt(),rect.top.toInt(),rect.right.toInt(),rect.bottom.toInt())
        }
    }

    // Negative target ids are on-screen controls; non-negative ids are field or building slots.
    private fun mapControl(c: Canvas, id: Int, text: String, left: Float, right: Float) {
        // Controls are 48 dp tall and centered at 67% of the view height.
        val rect = RectF(left, height * .67f - dp(24), right, height * .67f + dp(24))
        paint.style = Paint.Style.FILL; paint.color = GameStyle.panel; c.drawRoundRect(rect, dp(4), dp(4), paint)
        paint.color = GameStyle.cyan; paint.textSize = dp(14); c.drawText(text, rect.centerX(), rect.centerY()+dp(5), paint)
        targets[id] = Region(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
    }

    /**
     * Draws the detail view for detailSlot. It registers -1 for back, -2 for territory management
     * and building slot ids, which onTouchEvent dispatches while detail mode is open.
     */
    private fun drawBuildings(c: Canvas) {
        val slot = detailSlot ?: return; val home = site ?: return
        val territory = home.territories.firstOrNull { it.optInt("slot") == slot }
        paint.style=Paint.Style.FILL; paint.color=0x60071219; c.drawRect(0f,0f,width.toFloat(),height.toFloat(),paint)
        buildingControl(c,-1,"‹ Gebietsübersicht",height*.34f)
        drawLabel(c, if(slot==0) "HEIMAT / BASIS" else "${FieldLabels.id(slot)} / GEBÄUDE", width*.5f, height*.39f, dp(15), GameStyle.cyan)
        // The home shows six build slots, 0 through 5; any other territory shows only its own
        // slot.
        val buildSlots = if (slot == 0) (0..5).toList() else listOf(slot)
        // Fractional screen positions for slots 0 through 5, as x to y pairs.
        val placements = listOf(.48f to .57f,.73f to .47f,.26f to .46f,.75f to .66f,.25f to .67f,.49f to .71f)
        // The building layer grows from 72% to 100% with the zoom animation, around the point at
        // 50% width and 55% height.
        c.save(); c.scale(.72f + .28f*zoom,.72f + .28f*zoom,width*.5f,height*.55f)
        val geometrySize = minOf(width * .255f, height * .12f)
        // Sorting by y makes lower placements draw last, so they overlap the ones behind them.
        buildSlots.sortedBy { if (slot == 0) placements[it].second else .55f }.forEach { building ->
            val (px, py) = if (slot == 0) placements[building] else .5f to .55f
            val x = width * px; val y = height * py
            val buildingData = home.buildings.firstOrNull { it.slot == building }
            // Blocked and preparing territories are outlined in gold, everything else in cyan.
            val outline = if (territory?.optString("status") == "blocked" || territory?.optString("status") == "preparing") GameStyle.gold else GameStyle.cyan
            if (buildingData != null) {
                paint.style=Paint.Style.FILL; paint.color=0x70000000; c.drawOval(RectF(x-geometrySize*.46f,y+geometrySize*.16f,x+geometrySize*.46f,y+geometrySize*.39f),paint)
                if (downSlot == building) { paint.style=Paint.Style.STROKE; paint.strokeWidth=dp(2); paint.color=outline; c.drawOval(RectF(x-geometrySize*.48f,y+geometrySize*.14f,x+geometrySize*.48f,y+geometrySize*.41f),paint) }
                // Uses the same 3 by 2 sheet mapping as the map cells.
                val icon = when(buildingData.type){"warehouse","base"->0;"mine"->1;"solar"->2;"steelworks"->3;"drone_factory","weapons_factory"->4;else->5}; val cols=3; val rows=2; val fw=sprites.width/cols; val fh=sprites.height/rows
                c.drawBitmap(sprites, Rect((icon%cols)*fw,(icon/cols)*fh,((icon%cols)+1)*fw,((icon/cols)+1)*fh), RectF(x-geometrySize*.5f,y-geometrySize*.65f,x+geometrySize*.5f,y+geometrySize*.35f), bitmapPaint)
                val name = when(buildingData.type){"base"->"Basis";"mine"->"Eisenmine";"solar"->"Solar";"steelworks"->"Stahlwerk";"warehouse"->"Lager";"weapons_factory"->"Waffenfabrik";else->"Drohnenfabrik"}; paint.setShadowLayer(dp(2),0f,dp(1),0xFF000000.toInt()); drawLabel(c,"$name · ${buildingData.level}",x,y+geometrySize*.51f,dp(11),outline)
                paint.clearShadowLayer()
            } else {
                // An empty slot is drawn as four corner brackets, each built from two short lines.
                val bw=geometrySize*.36f; val bh=geometrySize*.17f; val corner=geometrySize*.1f; paint.style=Paint.Style.STROKE; paint.strokeWidth=dp(1); paint.color=if(downSlot==building) outline else GameStyle.muted
                listOf(-1 to -1,1 to -1,-1 to 1,1 to 1).forEach { (sx, sy) ->
                    c.drawLine(x+sx*bw,y+sy*bh,x+sx*(bw-corner),y+sy*bh,paint)
                    c.drawLine(x+sx*bw,y+sy*bh,x+sx*bw,y+sy*(bh-corner),paint)
                }
                paint.setShadowLayer(dp(2),0f,dp(1),0xFF000000.toInt()); drawLabel(c,if(territory?.optString("status")=="blocked" || territory?.optString("status")=="preparing") "GESPERRT" else "+ BAUEN",x,y+dp(4),dp(10),GameStyle.muted)
                drawLabel(c,"Platz $building",x,y+geometrySize*.33f,dp(9),GameStyle.muted); paint.clearShadowLayer()
            }
            if (buildingData?.status == "running") effects.draw(this, c, x, y, geometrySize * .6f, WorldEffects.Kind.PRODUCTION)
            // Targets appear only once the zoom is at least 0.99, so taps during entry reach only
            // the back control. At 0.99 the canvas scale is 0.9972, so these unscaled regions line
            // up closely with the drawing.
            if (zoom >= .99f) targets[building]=Region((x-maxOf(geometrySize*.5f,dp(24))).toInt(),(y-geometrySize*.65f).toInt(),(x+maxOf(geometrySize*.5f,dp(24))).toInt(),(y+geometrySize*.58f).toInt())
        }
        c.restore()
        // Conflict here uses the same two sources as the map view's conflicts set, but only for
        // this slot.
        val conflict = PvpUi.defending(home, slot) || CombatUi.missions(home).any { it.optInt("slot") == slot && it.optString("status") == "running" }
        if (conflict || territory?.optString("status") == "preparing") {
            effects.draw(this,c,width*.5f,height*.55f,geometrySize,if(conflict) WorldEffects.Kind.COMBAT else WorldEffects.Kind.CONSTRUCTION)
            drawLabel(c,if(conflict) "KAMPF LÄUFT" else "BAUDROHNE IM EINSATZ",width*.5f,height*.63f,dp(14),GameStyle.gold)
        }
        // The management control appears only for territories, not for the home.
        if (slot != 0) buildingControl(c,-2,"Gebiet verwalten",height*.70f)
        drawLabel(c,"Gebäude antippen · Bauplätze schematisch",width*.5f,height*.80f,dp(11),GameStyle.muted)
    }
    private fun drawLabel(c: Canvas, text: String, x: Float, y: Float, size: Float, color: Int = GameStyle.text) { paint.style=Paint.Style.FILL; paint.textAlign=Paint.Align.CENTER; paint.textSize=size; paint.color=color; c.drawText(text,x,y,paint) }
    private fun buildingControl(c: Canvas, id: Int, text: String, y: Float) { val rect=RectF(width*.23f,y-dp(23),width*.77f,y+dp(23)); paint.style=Paint.Style.FILL; paint.color=GameStyle.panel; c.drawRoundRect(rect,dp(4),dp(4),paint); paint.style=Paint.Style.STROKE; paint.strokeWidth=dp(1); paint.color=GameStyle.cyan; c.drawRoundRect(rect,dp(4),dp(4),paint); drawLabel(c,text,width*.5f,y+dp(5),dp(14),GameStyle.cyan); targets[id]=Region(rect.left.toInt(),rect.top.toInt(),rect.right.toInt(),rect.bottom.toInt()) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event first, so onScaleBegin can set moved before
        // ACTION_MOVE reads it.
        scale.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops parent views from stealing the drag until the gesture ends.
                parent?.requestDisallowInterceptTouchEvent(true); cancelHold(); moved=false; downX=event.x; downY=event.y; lastX=event.x; lastY=event.y; holdStarted=SystemClock.uptimeMillis()
                holdCompleted=false; downSlot=targets.entries.lastOrNull { it.value.contains(event.x.toInt(), event.y.toInt()) }?.key
                // Holds run only on the map, on a non-negative target, and only while a site
                // exists.
                val slot = downSlot; if (detailSlot == null && slot != null && slot >= 0 && site != null) post(holdFrame); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past the system touch slop turns the gesture into a drag and cancels any
                // hold.
                if (kotlin.math.hypot(event.x - downX, event.y - downY) > ViewConfiguration.get(context).scaledTouchSlop) { moved = true; cancelHold() }
                // Pans by the change since the last event, and only with one finger, no pinch, and
                // no completed hold.
                if (detailSlot == null && moved && !scale.isInProgress && event.pointerCount == 1 && !holdCompleted) { camera.interact(); camera.viewport.pan(event.x - lastX, event.y - lastY, width); invalidate() }
                lastX = event.x; lastY = event.y; return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> { moved = true; cancelHold(); if(detailSlot==null) camera.interact(); return true }
            // With two pointers, if pointer 0 lifts, pointer 1 keeps going. Panning continues from
            // the remaining finger without a jump.
            MotionEvent.ACTION_POINTER_UP -> { val remaining = if (event.actionIndex==0) 1 else 0; lastX = event.getX(remaining); lastY = event.getY(remaining); return true }
            MotionEvent.ACTION_CANCEL -> { moved=true; cancelHold(); parent?.requestDisallowInterceptTouchEvent(false); return true }
            MotionEvent.ACTION_UP -> {
                // A press that started a hold still counts as a tap if it is released within 300
                // ms.
                val slot=downSlot; val quickRelease = event.eventTime - event.downTime < 300; val wasHolding = holdProgress > 0f; cancelHold()
                // A tap needs no movement and no completed hold, and the release must land inside
                // the same region that was pressed.
                if (!moved && !holdCompleted && slot != null && (!wasHolding || quickRelease) && targets[slot]?.contains(event.x.toInt(), event.y.toInt()) == true) {
                    performClick()
                    // In detail mode, -1 closes detail, -2 passes the open slot to onSlot, and any
                    // other id goes to onBuildingSlot.
                    if (detailSlot != null) { when (slot) { -1 -> exitDetail(); -2 -> onSlot?.invoke(detailSlot!!); else -> onBuildingSlot?.invoke(slot) } }
                    else if (slot == -3) { camera.interact(); camera.viewport.zoom(.5f); invalidate() }
                    else if (slot == -4) { camera.interact(); camera.viewport.zoom(2f); invalidate() }
                    else if (slot == -5) { position?.let { camera.center(it.first, it.second); invalidate() } }
                    else onSlot?.invoke(slot)
                }
                // Free-site suggestions are checked only when the press hit no target on the map.
                if (!moved && slot == null && detailSlot == null) freeSites.hit(event.x,event.y)?.let { (lat,lng) -> performClick(); onFreeSite?.invoke(lat,lng) }
                parent?.requestDisallowInterceptTouchEvent(false); return true
            }
        }
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
}
