/*
 * Shows a full-screen map screen with a header, a bottom status panel, a row of navigation
 * buttons, a GPS button and zoom buttons, all placed over a SurroundingsView. Terrain is loaded
 * once on the IO dispatcher. Ownership state is fetched from the server by refresh(). The position
 * is read by locate(). While the screen is started, two loops run refresh() and locate() again at
 * fixed intervals. Picking on the map ends the activity with a result: a free site returns claim
 * coordinates, and the "Standort verwalten" button returns the selected territory slot. The
 * viewport is saved and restored through the instance-state bundle.
 */
package de.velderix.prototype

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Map screen that returns a claim location or a territory slot to its caller through setResult and
 * finish.
 */
class MapActivity : ComponentActivity() {
    private lateinit var map: SurroundingsView
    private lateinit var status: TextView
    /**
     * Each job lets at most one request of its kind run at a time: locate() and refresh() return
     * early while their job is still active.
     */
    private var locationJob: Job? = null
    private var stateJob: Job? = null

    /**
     * Checks the permission again through PositionReader instead of reading the result map. If it
     * is granted, locate() runs with manual = true, so the map centers on the user and the status
     * text is updated.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (PositionReader(this).permitted()) locate() else status.text = "Karte bleibt nutzbar. Für deine Position bitte genauen Standort freigeben."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setFitsSystemWindows(false); setBackgroundColor(GameStyle.background) }
        setContentView(root)
        GameInsets.install(this)
        map = SurroundingsView(this)
        root.addView(map, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(GameStyle.background, 0x071219))
        }
        header.addView(TextView(this).apply { text = "NEORINE / KARTENMODUS"; textSize = 12f; setTextColor(GameStyle.cyan) })
        header.addView(TextView(this).apply { text = "Umgebung"; textSize = 28f; setTextColor(GameStyle.text); typeface = Typeface.DEFAULT_BOLD })
        header.addView(TextView(this).apply { text = "OSM / WÜRZBURG SÜD · VERSCHIEBEN & ZOOMEN"; textSize = 10f; setTextColor(GameStyle.muted) })
        root.addView(header, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        val footer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(8)); background = GameStyle.panel(this@MapActivity) }
        status = TextView(this).apply { text = "Vorschau Heuchelhof · kein GPS"; textSize = 13f; setTextColor(GameStyle.text); setPadding(dp(8), dp(6), dp(8), dp(8)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        footer.addView(status)
        // Local state shared by the onSelection callback, which writes it, and the manage button,
        // which reads it. The button is shown only while a slot is selected.
        var selectedSlot: Int? = null
        val manage = Button(this).apply {
            text = "Standort verwalten"; isAllCaps = false; setTextColor(GameStyle.cyan); background = GameStyle.button(this@MapActivity, true); visibility = View.GONE
            setOnClickListener { selectedSlot?.let { setResult(RESULT_OK, Intent().putExtra("territory_slot", it)); finish() } }
        }
        footer.addView(manage, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        // Tapping a free site ends the screen with the claim coordinates as extras.
        map.onFreeSite = { lat, lon ->
            setResult(RESULT_OK, Intent().putExtra("claim_latitude", lat).putExtra("claim_longitude", lon)); finish()
        }
        map.onMarker = { status.text = it }
        map.onSelection = { selectedSlot = it; manage.visibility = if (it == null) View.GONE else View.VISIBLE }
        footer.addView(TextView(this).apply {
            text = "© OpenStreetMap · Geofabrik / ODbL · 16.10.2026"; textSize = 9f; setTextColor(GameStyle.muted); minHeight = dp(36); gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"))) }
        })
        val dock = LinearLayout(this)
        footer.addView(dock)
        // Each Triple is a label, an icon key and an action. Each button gets an equal share of
        // the dock width through weight 1.
        listOf(Triple("Zurück", "home") { finish() },
            Triple("Heimat", "fields") {
                // Zooms to a span of 1_600 around the loaded home site. If there is no site yet,
                // it only reports that.
                map.site?.let { map.viewport.span = 1_600f; map.center(it.latitude, it.longitude); status.text = "Heimat · Außenfelder für Details antippen" }
                    ?: run { status.text = "Noch keine Heimat geladen." }
            },
            Triple("Pilotgebiet", "map") { map.viewport.span = 16_000f; map.center(49.720, 9.945); status.text = "Würzburg Süd · Grau: keine Daten" },
            Triple("Aktualisieren", "system") { refresh() }).forEach { (label, icon, action) ->
            dock.addView(HudControls.button(this, label, icon, action), LinearLayout.LayoutParams(0, dp(64), 1f).apply { marginStart = dp(2); marginEnd = dp(2) })
        }
        root.addView(footer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Passes the footer height to the map whenever the layout changes. The comparison means
        // the property is set only when the height really changes.
        footer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> if (map.bottomOverlay != footer.height) map.bottomOverlay = footer.height }
        val gps = HudControls.button(this, "Mein Standort", "gps") { locate() }
        root.addView(gps, FrameLayout.LayoutParams(dp(74), dp(68), Gravity.TOP or Gravity.END).apply { topMargin = dp(110); rightMargin = dp(12) })
        val zoom = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The two factors multiply to 1 (1.5 × 2/3), so pressing "+" and then "−" passes inverse
        // factors to map.zoom.
        listOf("+" to 1.5f, "−" to 2f / 3f).forEach { (label, factor) ->
            zoom.addView(Button(this).apply { text = label; textSize = 24f; contentDescription = if (factor > 1f) "Karte vergrößern" else "Karte verkleinern"; setTextColor(GameStyle.cyan); background = GameStyle.button(this@MapActivity); minWidth = 0; minimumWidth = 0; setOnClickListener { map.zoom(factor) } },
                LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        root.addView(zoom, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = dp(12) })
        // Restores the viewport that was saved in onSaveInstanceState. The span falls back to
        // 1_600 if the key is missing.
        if (savedInstanceState != null) {
            map.viewport.x = savedInstanceState.getFloat("map_x")
            map.viewport.y = savedInstanceState.getFloat("map_y")
            map.viewport.span = savedInstanceState.getFloat("map_span", 1_600f)
        }
        // Loads terrain off the main thread. CancellationException is rethrown so that leaving the
        // lifecycle is not reported as a load failure.
        lifecycleScope.launch {
            try { map.terrain = withContext(Dispatchers.IO) { OsmTerrain.load(this@MapActivity) } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { status.text = "Geländedaten konnten nicht geladen werden." }
        }
        // Centers on the site or the focused slot only on a fresh start, so a restored viewport is
        // not overwritten.
        refresh(savedInstanceState == null)
        // While the screen is at least STARTED, this checks every 15 s whether the automatic sync
        // ran. If it did, state is fetched again. repeatOnLifecycle cancels the loop on stop and
        // restarts it on start.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { while (true) { if (AutoStepSync.runIfDue(this@MapActivity)) refresh(); delay(15_000L) } } }
        lifecycleScope.launch {
            // Background location polling every 10 s. It calls locate() only when permission is
            // already granted, so it never opens the permission dialog. The finally block cancels
            // an open read when the loop stops.
            repeatOnLifecycle(Lifecycle.State.STARTED) { try { while (true) { if (PositionReader(this@MapActivity).permitted()) locate(false); delay(10_000L) } } finally { locationJob?.cancel() } }
        }
    }

    private fun dp(value: Int) = GameStyle.dp(this, value)

    /**
     * Does nothing without a stored token, and leaves the status text unchanged in that case. A
     * call made while a fetch is running is dropped, not queued.
     */
    private fun refresh(center: Boolean = false) {
        if (stateJob?.isActive == true) return
        stateJob = lifecycleScope.launch {
            val preferences = getSharedPreferences("connection", MODE_PRIVATE)
            val token = preferences.getString("token", "")
            if (token.isNullOrBlank()) return@launch
            try {
                val base = preferences.getString("url", "http://127.0.0.1:8027")!!
                val state = IndustryState.parse(Api(base, token).request("state"))
                map.site = state.site
                // Centers on the home site only when there is no GPS position yet, so a known
                // position is not overridden.
                if (center && map.position == null) state.site?.let { map.center(it.latitude, it.longitude) }
                // If the launching intent holds "focus_slot" = 3 and a territory has slot 3, the
                // map centers on it with span 800. This runs after the site centering, so it takes
                // priority. The default of -1 matches no slot in the usual case.
                if (center) state.site?.territories?.let { territories ->
                    val focus = intent.getIntExtra("focus_slot", -1)
                    territories.firstOrNull { it.getInt("slot") == focus }
                        ?.let { map.center(it.getDouble("latitude"), it.getDouble("longitude")); map.viewport.span = 800f }
                }
                status.text = if (state.site == null) "Noch keine Heimat · OSM-Karte erkunden" else "Heimat und Außenfelder aktualisiert · Marker antippen"
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { status.text = "Server nicht erreichbar. Geländekarte bleibt offline nutzbar; Besitzdaten eventuell veraltet." }
        }
    }

    /**
     * manual = true is a user action: it can ask for permission, shows progress and result text,
     * and recenters the map. With manual = false, only map.position is updated.
     */
    private fun locate(manual: Boolean = true) {
        if (!PositionReader(this).permitted()) { permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)); return }
        if (locationJob?.isActive == true) return
        locationJob = lifecycleScope.launch {
            if (manual) status.text = "GPS-Position wird ermittelt …"
            try {
                // The fix is stored on the map before any centering, so the map holds it even in
                // background mode.
                val fix = PositionReader(this@MapActivity).read(5_000L); map.position = fix
                if (manual) { map.viewport.span = 1_600f; map.center(fix.latitude, fix.longitude) }
                if (manual) status.text = "Letzte GPS-Messung: ±${fix.accuracy.toInt()} m"
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { map.invalidate(); if (manual) status.text = e.message ?: "Keine Position verfügbar. Karte bleibt nutzbar." }
        }
    }

    /**
     * Stops an open location read when the screen is no longer visible.
     */
    override fun onStop() {
        locationJob?.cancel()
        super.onStop()
    }

    /**
     * Writes the same keys that onCreate reads when restoring.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putFloat("map_x", map.viewport.x)
        outState.putFloat("map_y", map.viewport.y)
        outState.putFloat("map_span", map.viewport.span)
        super.onSaveInstanceState(outState)
    }
}
