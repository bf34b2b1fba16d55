/*
 * Draws a selectable card for one drone recipe of one building and shows the live production
 * state. bind() stores the site and the matching building, sets the enabled flag and the
 * accessibility text, then asks for a redraw. onDraw reads only that stored state and the catalog,
 * so nothing current appears until bind has run. While this recipe runs and animations are on,
 * onDraw schedules its own next frame.
 */
package de.velderix.prototype

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.Button
import org.json.JSONObject
import kotlin.math.sin

/**
 * Auswahlkarte für die Dauerproduktion von Bau- oder Kampfdrohnen in einem Gebäude.
 */
class DroneProductionCard(
    context: Context,
    val buildingId: Int,
    val recipe: String,
    private val catalog: JSONObject
) : View(context) {
    /**
     * Shared by every draw step and recolored before each use; the stroke pass sets style back to
     * FILL so later rectangles are filled.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until bind; building is also null when the site has no building with buildingId.
     */
    private var site: SiteState? = null
    private var building: BuildingState? = null

    private val builder: Bitmap by lazy {
        // inScaled false skips density scaling, and inSampleSize 2 decodes at half width and half
        // height.
        val options = BitmapFactory.Options().apply { inScaled = false; inSampleSize = 2 }
        BitmapFactory.decodeResource(resources, R.drawable.construction_drone_v1, options)
    }
    /**
     * Filtering is off so the scaled bitmap keeps hard pixel edges.
     */
    private val pixels = Paint().apply { isFilterBitmap = false }
    private fun dp(value: Int) = GameStyle.dp(context, value)

    /**
     * Any recipe other than "combat_drone" is drawn and counted as construction drones.
     */
    private val combat: Boolean get() = recipe == "combat_drone"
    private val title: String get() = if (combat) "KAMPFDROHNEN" else "BAUDROHNEN"
    /**
     * Null while the catalog has no entry for this recipe; the card is then disabled and the rate
     * reads as loading.
     */
    private val definition: JSONObject? get() = catalog.optJSONObject("recipes")?.optJSONObject(recipe)

    fun bind(value: SiteState) {
        site = value
        building = value.buildings.firstOrNull { it.id == buildingId }
        val selected = building?.recipe == recipe
        // A card whose recipe is already set on the building is disabled, so the same choice
        // cannot be sent twice.
        isEnabled = building != null && definition != null && !selected
        val free = if (combat) value.fighters else value.builders
        contentDescription = "$title. $free frei. ${rate()}. ${if (selected) "Gewählt: ${stateLabel(building?.status)}" else "Produktion wählen"}. Dauerproduktion, kein Einzelkauf."
        invalidate()
    }

    /**
     * Output is multiplied by level and by the boost only when the boost is active; steel is
     * multiplied by level only. Example: output 1, level 3, active multiplier 2, steel 5, tick 60
     * gives "6 / 60 s · 15 Stahl".
     */
    private fun rate(): String {
        val recipe = definition ?: return "Rezept wird geladen"
        val level = building?.level ?: 1
        val boost = site?.boost?.takeIf { it.optBoolean("active") }?.optInt("multiplier", 1) ?: 1
        // The this@ label is needed because the local recipe shadows the property of the same
        // name.
        val drones = (recipe.optJSONObject("output")?.optInt(this@DroneProductionCard.recipe) ?: 0) * level * boost
        val steel = (recipe.optJSONObject("input")?.optInt("steel") ?: 0) * level
        return "$drones / ${catalog.optInt("tick_seconds", 60)} s · $steel Stahl"
    }

    /**
     * Null or unrecognised statuses fall back to the generic "GEWÄHLT".
     */
    private fun stateLabel(status: String?): String = when (status) {
        "running" -> "LÄUFT"
        "input" -> "STAHL FEHLT"
        "power" -> "STROM FEHLT"
        "storage" -> "LAGER VOLL"
        "territory" -> "BLOCKIERT"
        "paused" -> "PAUSIERT"
        else -> "GEWÄHLT"
    }

    /**
     * Border, fill and offset depend on the pressed and focused state, so any state change must
     * redraw.
     */
    override fun drawableStateChanged() { super.drawableStateChanged(); invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val selected = building?.recipe == recipe
        val running = selected && building?.status == "running"
        val accent = if (combat) GameStyle.cyan else GameStyle.gold
        val animations = ValueAnimator.areAnimatorsEnabled()
        // Cycles from 0 to 6 seconds; it is fixed at 0 when system animations are off, which
        // freezes the segments and the bob.
        val time = if (animations) (SystemClock.uptimeMillis() % 6_000L) / 1_000f else 0f

        c.save()
        paint.color = 0xFF050E15.toInt(); c.drawRect(dp(3).toFloat(), dp(4).toFloat(), w, h, paint)
        // Shifting down 2dp moves the card onto the dark shadow rectangle drawn before it.
        if (isPressed) c.translate(0f, dp(2).toFloat())
        // Pressed or focused overrides the border color; otherwise selected cards use the accent
        // color.
        val border = if (!isPressed && !isFocused) (if (selected) accent else 0xFF36545F.toInt()) else 0xFFA886FF.toInt()
        val path = Path()
        // The outline is inset 4dp on the right and bottom and notched at two corners, leaving the
        // shadow visible.
        path.moveTo(dp(8).toFloat(), 0f); path.lineTo(w - dp(8), 0f); path.lineTo(w - dp(8), dp(4).toFloat()); path.lineTo(w - dp(4), dp(4).toFloat())
        path.lineTo(w - dp(4), h - dp(8)); path.lineTo(w - dp(8), h - dp(8)); path.lineTo(w - dp(8), h - dp(4).toFloat()); path.lineTo(dp(4).toFloat(), h - dp(4).toFloat())
        path.lineTo(dp(4).toFloat(), dp(8).toFloat()); path.lineTo(dp(8).toFloat(), dp(8).toFloat()); path.close()
        paint.color = if (isPressed) 0xFF292943.toInt() else 0xFF10212B.toInt(); c.drawPath(path, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2).toFloat(); paint.color = border; c.drawPath(path, paint); paint.style = Paint.Style.FILL

        drawText(c, title, dp(16).toFloat(), dp(26).toFloat(), 14, accent)
        if (selected) drawText(c, "●", w - dp(19), dp(26).toFloat(), 14, accent, Paint.Align.RIGHT)

        val craftX = w * 0.23f; val craftY = dp(78).toFloat(); val craftSize = (w * 0.38f).coerceAtMost(dp(100).toFloat())
        paint.color = 0xFF1C3944.toInt(); c.drawRect(dp(16).toFloat(), dp(104).toFloat(), w * 0.43f, dp(111).toFloat(), paint)
        // Lights one of six segments, moving three steps per second: at time 1.0, (3 + segment) %
        // 6 is 0 for segment 3.
        for (segment in 0 until 6) {
            paint.color = if (running && ((time * 3).toInt() + segment) % 6 == 0) accent else 0xFF345460.toInt()
            c.drawRect(dp(19) + segment * (w * 0.37f / 6f), dp(106).toFloat(), dp(25) + segment * (w * 0.37f / 6f), dp(109).toFloat(), paint)
        }

        // Up to 3dp of vertical sine motion with a period of about 3.1 seconds.
        val bob = if (animations && running) sin(time * 2.0f) * dp(3) else 0f
        if (combat) DefenseArt.drone(context, c, craftX, craftY + bob, craftSize) else {
            c.drawBitmap(builder, null, RectF(craftX - craftSize/2, craftY + bob - craftSize/2, craftX + craftSize/2, craftY + bob + craftSize/2), pixels)
        }

        // Shows 0 before bind.
        val free = if (combat) site?.fighters ?: 0L else site?.builders ?: 0L
        drawText(c, "$free FREI", w * 0.47f, dp(57).toFloat(), 20, GameStyle.text)
        drawText(c, rate(), w * 0.47f, dp(80).toFloat(), 11, GameStyle.muted)
        drawText(c, if (combat) "ANGRIFF + ABWEHR" else "GEBIETE ERSCHLIESSEN", w * 0.47f, dp(102).toFloat(), 9, accent)

        val barTop = h - dp(47); paint.color = if (selected) 0xFF17363D.toInt() else if (combat) 0xFF126071.toInt() else 0xFF554127.toInt()
        c.drawRect(dp(13).toFloat(), barTop, w - dp(13), h - dp(13), paint)
        paint.color = accent; c.drawRect(dp(13).toFloat(), barTop, w - dp(13), barTop + dp(2), paint)
        // Gold marks a selected recipe whose status is anything but running, such as missing
        // steel.
        drawText(c, if (selected) "✓ ${stateLabel(building?.status)}" else "▶ PRODUKTION WÄHLEN", w / 2f, h - dp(24).toFloat(), 13, if (selected && !running) GameStyle.gold else GameStyle.text, Paint.Align.CENTER)
        c.restore()

        // Keeps redrawing every 100 ms only while running, animated and visible; otherwise the
        // loop ends at the current frame.
        if (running && animations && isShown && windowVisibility == VISIBLE) postInvalidateDelayed(100L)
    }

    private fun drawText(c: Canvas, value: String, x: Float, y: Float, size: Int, color: Int, align: Paint.Align = Paint.Align.LEFT) {
        paint.color = color; paint.textSize = dp(size).toFloat(); paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); paint.textAlign = align
        c.drawText(value, x, y, paint)
    }
    /**
     * Accessibility services announce the card as a button.
     */
    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name
    /**
     * Reports the click as handled even when no listener is set.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
