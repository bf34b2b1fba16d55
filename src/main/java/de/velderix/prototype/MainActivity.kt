/*
 * Holds the screen state of a walking game: views, the loaded server state and catalog, industry
 * data, the territory selection and the tutorial guide Droni. Connection settings, tutorial flags
 * and the last position are stored in the "connection" shared preferences, which are read lazily
 * on first use. Result launchers handle map picks, location permission and Health Connect step
 * permission; the location callback runs any action queued in afterLocationPermission. setBusy and
 * the busy flag block actions, and the tutorial buttons check busy too.
 */
package de.velderix.prototype

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.security.MessageDigest
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    internal lateinit var url: EditText
    internal lateinit var token: EditText
    internal lateinit var status: TextView
    private lateinit var summary: TextView
    private lateinit var steelValue: TextView
    private lateinit var driveValue: TextView
    private lateinit var combatBadge: TextView
    private lateinit var productionBadge: TextView
    private lateinit var industrySummary: TextView
    private var stepAutoStatus: TextView? = null
    private lateinit var journal: TextView
    internal lateinit var world: HomeView
    private var territoryPanel: GamePanel? = null
    private lateinit var buildingList: LinearLayout
    private var territoryAction: Button? = null
    private var territoryStateText: TextView? = null
    internal var territoryMessage: TextView? = null

    internal var polling = false
    private val actionButtons = mutableListOf<Button>()
    internal var busy = false
    internal var industry: IndustryState? = null
    private var territoryTarget: Pair<Double, Double>? = null
    private var territoryQuote: JSONObject? = null
    private var territoryConfirmSlot: Int? = null
    private var territoryQuotedAt = 0L
    private var territoryOccupation: JSONObject? = null
    private var territoryOccupationMessage: String? = null
    private var showBuildings: ((Int) -> Unit)? = null
    /**
     * Lazy like prefs, so the cache is only built on first use rather than while the activity is
     * being constructed.
     */
    internal val startupCache by lazy { StartupCache(prefs) }
    /**
     * Each non-null assignment also saves the position to the startup cache; assigning null leaves
     * the cached position as it was.
     */
    internal var lastLocation: Location? = null
        set(value) { field = value; value?.let(startupCache::savePosition) }

    private val requests by lazy { PendingRequests(prefs) }

    private var openManagement: ((Int) -> Unit)? = null
    private var selectedTerritory: Int? = null
    private var previousTerritoryPhase: String? = null
    private var locationActive = false
    private var workJob: Job? = null

    /**
     * This file stores url, token, step_source and the per-connection Droni flags.
     */
    internal val prefs by lazy { getSharedPreferences("connection", MODE_PRIVATE) }
    internal var state: JSONObject? = null
    internal var catalog: JSONObject? = null
    private var droniNavigate: ((DroniGuide.Action) -> Unit)? = null
    private lateinit var droniBadge: Button
    private var droniShownStep: String? = null

    /**
     * Only a RESULT_OK result with data is handled; anything else is ignored.
     */
    private val mapLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                // A claim_latitude extra means a free site was picked; a missing longitude would
                // be read as 0.0.
                if (data.hasExtra("claim_latitude")) {
                    openFreeSite(
                        data.getDoubleExtra("claim_latitude", 0.0),
                        data.getDoubleExtra("claim_longitude", 0.0),
                    )
                } else {
                    // Without a claim, the slot goes to openManagement, with 0 if the extra is
                    // absent; nothing happens while openManagement is unset.
                    openManagement?.invoke(data.getIntExtra("territory_slot", 0))
                }
            }
        }
    }
    private var afterLocationPermission: (() -> Unit)? = null
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val action = afterLocationPermission
        // Cleared before running so a queued action fires at most once, even if permission is
        // asked again later.
        afterLocationPermission = null
        // PositionReader decides, not the result map, so the outcome follows the current
        // permission state.
        if (PositionReader(this).permitted()) {
            status.text = "Standort freigegeben. Position wird geprüft …"
            action?.invoke()
        } else {
            gameFeedback("Genauer Standort erforderlich. Fernverwaltung bleibt möglich.")
        }
    }
    private val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
    private val locationMutex = Mutex()
    private val permissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { grantedPermissions ->
        status.text =
            if (grantedPermissions.containsAll(permissions)) {
                "Zugriff erteilt. Jetzt Schritte synchronisieren."
            } else {
                "Kein Schrittzugriff. Vorhandene Ressourcen bleiben nutzbar."
            }
    }

    // Tutorial preferences are keyed per server connection via a hash of url and token.
    private fun droniKey(suffix: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${prefs.getString("url", "")}|${prefs.getString("token", "")}".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the key is "droni_"
        // plus 64 hex characters plus the suffix.
        return "droni_${digest.joinToString("") { "%02x".format(it) }}_$suffix"
    }

    private fun droniStep(): DroniGuide.Step {
        val site = industry?.site
        // The building types form a set, so duplicates collapse, and the set is empty when there
        // is no site.
        return DroniGuide.next(
            industry != null,
            site != null,
            site?.buildings?.map { it.type }?.toSet().orEmpty(),
            prefs.getBoolean(droniKey("movement_read"), false),
        )
    }

    internal fun renderDroni() {
        // Returns early if the badge view has not been created yet.
        if (!::droniBadge.isInitialized) return
        val step = droniStep()
        // The total of 7 steps is fixed in this label.
        droniBadge.text = "Droni · ${step.number}/7 · ${step.title}"
        val layer = findViewById<FrameLayout>(android.R.id.content)
            .findViewWithTag<View>("droniTutorial")
        droniBadge.visibility = if (prefs.getBoolean(droniKey("hidden"), false)) View.GONE else View.VISIBLE
        // An open tutorial panel is found by its tag and is only rebuilt when the step id differs
        // from the one last shown.
        if (layer != null && droniShownStep != step.id) showDroni()
    }

    private fun showDroni() {
        val step = droniStep()
        // Recording the id stops renderDroni from reopening the same step.
        droniShownStep = step.id
        val panel = GamePanel(this, "Droni · ${step.number}/7 · ${step.title}")
        panel.body.tag = "droniTutorial"
        panel.body.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.droni)
                contentDescription = "Droni, deine reparierte Begleitdrohne"
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LinearLayout.LayoutParams(MATCH_PARENT, GameStyle.dp(this, 144)),
        )
        panel.text(step.message)
        panel.button(step.button) {
            // While busy, the tap does nothing and the panel stays open.
            if (!busy) {
                panel.close()
                // DONE hides the badge for this connection; any other action goes to
                // droniNavigate, and nothing happens if it is null.
                if (step.action == DroniGuide.Action.DONE) {
                    prefs.edit().putBoolean(droniKey("hidden"), true).apply()
                    renderDroni()
                } else droniNavigate?.invoke(step.action)
            }
        }
        if (step.id == "movement") panel.button("Verstanden · weiter") {
            // Setting the flag changes the input to DroniGuide.next, so the rerender can move on
            // to the next step.
            prefs.edit().putBoolean(droniKey("movement_read"), true).apply()
            renderDroni()
        }
        panel.button("Droni ausblenden") {
            prefs.edit().putBoolean(droniKey("hidden"), true).apply()
            panel.close()
            renderDroni()
        }
    }

    private fun setBusy(value: Boolean) {
        busy = value
        actionButtons.forEach { it.isEnabled = !value }
        if (::buildingList.isInitialized) {
            for (index in 0 until buildingList.childCount) {
                buildingList.getChildAt(index).isEnabled = !value
            }
        }
    }
    /**
     * A new Api is built on each call from the stored values, so saved url and token changes apply
     * at once; without a stored url it uses the local port 8027.
     */
    internal fun api() = Api(prefs.getString("url", "http://127.0.0.1:8027")!!, prefs.getString("token", "")!!)
    internal fun stepSource() = StepSource.fromStored(prefs.getString("step_source", null))
    internal fun pending() = requests.current()

    /*
     * Builds the game's home screen in code and wires it to the world view, the map screen, the health
     * step sources and the game server. onCreate first fills a plain scrolling column with labels,
     * buttons and fields, then rearranges it. The world view becomes a full-screen background, a top
     * HUD takes the title, summary, resources and combat entry, the menu column moves into a hidden
     * bottom sheet, and a footer holds status, attribution, guide badge and tabs. Each menu panel is
     * mapped to its body, so any entry point shows one body, hides the other and scrolls the sheet to
     * it. Cached position and state render first, then three lifecycle-bound coroutines poll and
     * observe.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply {
            fitsSystemWindows = false
            setBackgroundColor(GameStyle.background)
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            tag = "gameScroll"
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            setPadding(dp(16), dp(18), dp(16), dp(24))
        }
        scroll.addView(layout)
        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        GameInsets.install(this)
        layout.requestFocus()
        // The column that labels, buttons and fields are currently added to.
        var section: LinearLayout = layout
        // Maps each menu panel to its collapsible body. The sheet handlers show one body and hide
        // the other, so only one menu is expanded at a time.
        val menuBodies = LinkedHashMap<View, LinearLayout>()

        label(section, "N E O R I N E", 14f).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(GameStyle.cyan)
        }
        label(section, "Deine Heimat", 30f).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        }
        eyebrow(section, "SEKTOR H–01     /     GESCHÜTZTE INSTANZ")
        summary = label(section, "Verbinde dich mit deinem Spielserver.", 11f).apply {
            setTextColor(GameStyle.muted)
        }
        val resources = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        layout.addView(resources, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        // Each call adds one labelled value cell to the resources row and returns the value
        // TextView. The row is later moved into the HUD.
        driveValue = resource(resources, "↟  ANTRIEB", GameStyle.cyan, "driveBalance")
        steelValue = resource(resources, "◈  STAHL", GameStyle.gold, "steelBalance")
        button(section, "⌖  Umgebungskarte öffnen", true) {
            mapLauncher.launch(Intent(this, MapActivity::class.java))
        }
        val terrain = FrameLayout(this).apply {
            background = GameStyle.panel(this@MainActivity)
        }
        layout.addView(terrain, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        world = HomeView(this)
        // Both world callbacks ignore taps while busy. onSlot is reassigned further down once the
        // sheet exists.
        world.onFreeSite = { lat, lon ->
            if (!busy) openFreeSite(lat, lon)
        }
        world.onSlot = { slot ->
            if (!busy) openSlot(slot)
        }
        terrain.addView(world, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { topMargin = dp(24) })
        terrain.addView(TextView(this).apply {
            text = "OSM-GELÄNDE  /  BAUPLÄTZE SCHEMATISCH"
            textSize = 9f
            letterSpacing = 0.1f
            setTextColor(GameStyle.muted)
            setPadding(dp(13), dp(12), 0, 0)
        })
        label(
            section,
            "Wiese · Wald · Ruinen · Fels · Wasser\nGrau: nicht erfasst · Sumpf: feuchte Wiese",
            11f
        ).setTextColor(GameStyle.muted)
        val attribution = label(
            section, "© OpenStreetMap contributors · ODbL · 16.10.2026", 11f
        )
        attribution.setTextColor(GameStyle.cyan)
        attribution.minHeight = dp(48)
        attribution.gravity = Gravity.CENTER_VERTICAL
        attribution.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"))) }
        // Loads terrain off the main thread and assigns it back on the main dispatcher.
        lifecycleScope.launch {
            try {
                world.terrain = withContext(Dispatchers.IO) { loadOsmTerrain() }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation when the lifecycle ends stops the coroutine
                // instead of being reported as a failed terrain load.
                throw error
            } catch (_: Exception) {
                // A load failure leaves the world without terrain, but the building slots keep
                // working.
                status.text = "OSM-Gelände konnte nicht geladen werden. Bauplätze bleiben bedienbar."
            }
        }
        val (productionPanel, productionBody) = menu(menuBodies, layout, "Gebietsverwaltung", "Gebäude · Energie · Gebietsverteidigung", true)
        section = productionBody
        productionBadge = label(section, "Noch kein Standort", 20f)
        industrySummary = label(section, "Gründe draußen deinen Standort. Solar, Mine und Stahlwerk bilden deine Startkette.", 12f)
        button(section, "Standort hier gründen", true) { foundSite(false) }
        // Debug builds get a second founding button that passes true to foundSite.
        if (BuildConfig.DEBUG) button(section, "DEMO: Standort gründen") { foundSite(true) }
        buildingList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        section.addView(buildingList)

        val (systemPanel, systemBody) = menu(menuBodies, layout, "System & Verbindung", "Bewegung · Schrittquellen · Konto · Logbuch")
        section = systemBody
        eyebrow(section, "BEWEGUNG")
        label(section, "Jeder Schritt zählt.", 20f)
        label(
            section,
            "Automatischer Schritt-Abgleich alle 10 Minuten bei geöffneter App. " +
                "Beim erneuten Öffnen wird ein fälliger Abgleich nachgeholt.",
            12f,
        ).setTextColor(GameStyle.muted)
        stepAutoStatus = label(section, "", 12f)
        // Both texts reflect the stored step source at creation time. The source buttons below
        // rewrite them after a successful save.
        val sourceLabel = label(section, "Schrittquelle: ${stepSource().title}", 13f)
        val sourceDescription = label(
            section,
            if (stepSource() == StepSource.SAMSUNG_HEALTH) {
                StepProviders.SAMSUNG_HINT
            } else {
                "Liest die freigegebenen Schritte aus Health Connect. Samsung Health kann sie dort bereitstellen."
            },
            11f,
        ).apply { setTextColor(GameStyle.muted) }
        // Builds one button per StepSource entry, in enum order.
        StepSource.entries.forEach { source ->
            button(section, source.title) {
                if (busy) return@button
                // Switching is refused while a request is pending. The retry must run first under
                // the source it was made with.
                if (pending() != null) {
                    status.text = "Bitte zuerst die ausstehende Anfrage wiederholen, dann die Schrittquelle wechseln."
                    return@button
                }
                // commit() writes synchronously and returns whether the write succeeded, so the
                // labels only change when the choice is actually stored.
                val saved = prefs.edit().putString("step_source", source.wireName).commit()
                if (saved) {
                    sourceLabel.text = "Schrittquelle: ${source.title}"
                    sourceDescription.text = if (source == StepSource.SAMSUNG_HEALTH) {
                        StepProviders.SAMSUNG_HINT
                    } else {
                        "Liest die freigegebenen Schritte aus Health Connect. Samsung Health kann sie dort bereitstellen."
                    }
                    status.text = "Schrittquelle gespeichert: ${source.title}."
                } else {
                    status.text = "Schrittquelle konnte nicht gespeichert werden."
                }
            }
        }
        button(section, "Schritte synchronisieren", true) { work { syncSteps() } }
        button(section, "Bestand aktualisieren") { work { refreshState() } }
        button(section, "Ausstehende Anfrage wiederholen") { work { confirmPending() } }
        // The initial text depends on whether a request is still pending. The label is created
        // inside the system section for styling, then moved to the top-level column, and later
        // into the footer.
        status = label(
            section,
            if (pending() != null) "Eine Anfrage wartet auf Bestätigung. Bitte wiederholen."
            else "Schritte werden bei geöffneter App alle 10 Minuten automatisch abgeglichen. Lesezugriff erforderlich.",
        )
        status.setTextColor(GameStyle.muted)
        status.textSize = 11f
        section.removeView(status)
        layout.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        section = systemBody

        button(section, "Droni · Anfängerhilfe") {
            // Clears the stored hidden flag before rendering, so the guide reappears even after
            // the player dismissed it.
            prefs.edit().putBoolean(droniKey("hidden"), false).apply()
            renderDroni()
            showDroni()
        }
        eyebrow(section, "SCHRITTZUGRIFF")
        button(section, "Samsung Health freigeben") { work { requestSamsungAccess() } }
        button(section, "Samsung Health öffnen") {
            // Returns null when the app is not installed. Starting the activity can still fail,
            // hence the runCatching.
            val intent = packageManager.getLaunchIntentForPackage("com.sec.android.app.shealth")
            if (intent == null) {
                status.text = "Samsung Health bitte auf dem Smartphone installieren und mit deiner Watch synchronisieren."
            } else {
                runCatching { startActivity(intent) }
                    .onFailure { status.text = "Samsung Health konnte nicht geöffnet werden." }
            }
        }
        button(section, "Health Connect freigeben / einrichten") {
            // Available SDK: request permissions. Provider needs an update: open the store
            // listing. Any other status: show that Health Connect is unavailable on this device.
            when (HealthConnectClient.getSdkStatus(this)) {
                HealthConnectClient.SDK_AVAILABLE -> permissionLauncher.launch(permissions)
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata")))
                }.onFailure { status.text = "Bitte Health Connect im Play Store installieren oder aktualisieren." }
                else -> {
                    status.text = "Health Connect ist auf diesem Gerät nicht verfügbar. Android-Version und Benutzerprofil prüfen."
                }
            }
        }
        button(section, "Health-Connect-Einstellungen") {
            runCatching { startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)) }
                .onFailure { status.text = "Bitte Health Connect in den Android-Einstellungen öffnen." }
        }
        eyebrow(section, "SERVERVERBINDUNG")
        // getString with a non-null default returns that default when the key is absent, so the !!
        // only fails if a null was stored explicitly.
        url = field(section, "Server-URL", prefs.getString("url", "http://127.0.0.1:8027")!!)
        token = field(section, "Spieler-Token", prefs.getString("token", "")!!).apply {
            // Password input type masks the token on screen.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        button(section, "Verbindung speichern") { work { saveConnection() } }
        if (BuildConfig.DEBUG) {
            eyebrow(section, "ENTWICKLUNG · GETRENNTES DEMO-KONTO")
            button(section, "Demo-Konto anlegen") { work { demoConnection() } }
            button(section, "DEMO: 500 Schritte simulieren") { work { simulateSteps() } }
        }
        button(section, "Datennutzung") { startActivity(Intent(this, PrivacyActivity::class.java)) }
        section = systemBody
        eyebrow(section, "LOGBUCH     /     LETZTE AKTIVITÄTEN")
        // Starts with a placeholder text. Extra line spacing separates the journal entries.
        journal = label(section, "Noch keine Buchungen.", 11f).apply {
            setTextColor(GameStyle.muted)
            setLineSpacing(dp(4).toFloat(), 1f)
        }

        // The world becomes the full-screen viewport behind every overlay.
        terrain.removeView(world)
        // Inserted at index 0 so the HUD, sheet, footer and field control added later all draw
        // above the world.
        root.addView(world, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // These three views are detached from the column here so they can be reattached to the HUD
        // and the footer below.
        layout.removeView(resources)
        layout.removeView(summary)
        layout.removeView(status)
        // Everything before the production menu leaves the scroll column.
        while (layout.childCount > 0 && layout.getChildAt(0) !== productionPanel) {
            layout.removeViewAt(0)
        }
        layout.setPadding(dp(12), dp(6), dp(12), dp(8))

        // Top HUD: logo, title, summary, resources and the combat entry.
        val hud = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(8))
            // Fades from the opaque background colour to fully transparent, so the world stays
            // visible below the HUD text.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(GameStyle.background, 0xCC071219.toInt(), 0x00071219))
        }
        hud.addView(ImageView(this).apply {
            setImageResource(R.drawable.neorine_logo)
            contentDescription = getString(R.string.app_name)
            scaleType = ImageView.ScaleType.FIT_START
        }, LinearLayout.LayoutParams(dp(132), dp(44)))
        hud.addView(TextView(this).apply {
            text = "Deine Heimat"
            textSize = 27f
            setTextColor(GameStyle.text)
            typeface = Typeface.DEFAULT_BOLD
        })
        hud.addView(summary)
        // Casts each cell to LinearLayout and its second child to TextView. A cell of any other
        // shape throws ClassCastException.
        for (i in 0 until resources.childCount) {
            val cell = resources.getChildAt(i) as LinearLayout
            cell.setPadding(dp(12), dp(4), dp(12), dp(4))
            (cell.getChildAt(1) as TextView).textSize = 19f
        }
        hud.addView(resources)
        // Combat status + quick entry (opens the Einsatz-HQ).
        combatBadge = TextView(this).apply {
            text = "EINSATZ-HQ"
            setTextColor(GameStyle.cyan)
            textSize = 13f
            minHeight = dp(48)
            gravity = Gravity.CENTER_VERTICAL
            background = GameStyle.button(this@MainActivity)
            setPadding(dp(12), 0, dp(12), 0)
            // The whole badge opens the combat HQ. minHeight keeps the touch target at least 48dp
            // tall.
            setOnClickListener { openCombatHq() }
        }
        hud.addView(combatBadge)
        root.addView(hud, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        // The menu column moves into a hidden bottom sheet.
        root.removeView(scroll)
        val detailSheet = LinearLayout(this)
        detailSheet.orientation = LinearLayout.VERTICAL
        detailSheet.background = GameStyle.panel(this, true)
        detailSheet.visibility = View.GONE

        val detailHeader = Button(this)
        detailHeader.text = "Zur Karte zurück"
        detailHeader.isAllCaps = false
        detailHeader.setTextColor(GameStyle.cyan)
        detailHeader.background = GameStyle.button(this)
        // The header only hides the sheet. Which menu body is visible stays unchanged.
        detailHeader.setOnClickListener { detailSheet.visibility = View.GONE }
        detailSheet.addView(detailHeader, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))

        // Zero height with weight 1 lets the scroll view take whatever space the header leaves in
        // the sheet.
        detailSheet.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(2), dp(10), dp(8))
            background = ColorDrawable(0xE6071219.toInt())
        }
        // At most three lines keep the footer short. The polite live region makes accessibility
        // services announce status changes.
        status.maxLines = 3
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        footer.addView(status)
        val osmAttribution = TextView(this).apply {
            text = "© OpenStreetMap · Geofabrik / ODbL · 16.10.2026"
            textSize = 9f
            setTextColor(GameStyle.muted)
            minHeight = dp(32)
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright")))
            }
        }
        footer.addView(osmAttribution)
        droniBadge = Button(this).apply {
            isAllCaps = false
            textSize = 12f
            minHeight = dp(48)
            setTextColor(GameStyle.cyan)
            background = GameStyle.button(this@MainActivity)
            // The badge ignores taps while busy.
            setOnClickListener { if (!busy) showDroni() }
        }
        footer.addView(droniBadge, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Renders the badge right after creation, using the stored guide preferences.
        renderDroni()
        val navigation = LinearLayout(this)
        footer.addView(navigation)

        // The initial 420dp height and 140dp bottom margin only hold until the root layout
        // listener measures the HUD and footer.
        root.addView(detailSheet, FrameLayout.LayoutParams(MATCH_PARENT, dp(420), Gravity.BOTTOM).apply { bottomMargin = dp(140) })
        root.addView(footer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        showBuildings = { slot ->
            if (!busy) {
                // Panel state is reset before entering detail view, so no territory stays selected
                // behind it.
                GamePanel.closeCurrent(this)
                selectedTerritory = null
                territoryPanel = null
                detailSheet.visibility = View.GONE
                world.enterDetail(slot)
            }
        }

        // Droni guide actions open the matching menu in the sheet.
        droniNavigate = { action ->
            val panel = if (action == DroniGuide.Action.SYSTEM) systemPanel else productionPanel
            val other = if (panel === systemPanel) productionPanel else systemPanel
            menuBodies[panel]?.visibility = View.VISIBLE
            menuBodies[other]?.visibility = View.GONE
            detailSheet.visibility = View.VISIBLE
            scroll.post { scroll.smoothScrollTo(0, panel.top) }
        }
        // Keeps the sheet between the top HUD and the footer.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val params = detailSheet.layoutParams as FrameLayout.LayoutParams
            // Example at density 1: root 2000px, HUD 300px, footer 400px gives top 308, bottom 408
            // and height 2000 − 308 − 408 = 1284. If the HUD and footer overlap, the height is
            // clamped to 0.
            val top = hud.height + dp(8)
            val bottom = footer.height + dp(8)
            val height = (root.height - top - bottom).coerceAtLeast(0)
            // Layout params are only reassigned when something changed. Setting them
            // unconditionally would request another layout pass on every layout.
            if (params.bottomMargin != bottom || params.height != height) {
                params.bottomMargin = bottom
                params.height = height
                detailSheet.layoutParams = params
            }
        }

        // Tab 1 = Home/Welt, tab 2 = the Umgebungskarte activity.
        val actions = listOf<Triple<String, String, () -> Unit>>(
            Triple("Heimat", "home") { detailSheet.visibility = View.GONE; world.exitDetail() },
            Triple("Karte", "map") { mapLauncher.launch(Intent(this, MapActivity::class.java)) },
            Triple("System", "system") {
                menuBodies[systemPanel]?.visibility = View.VISIBLE
                menuBodies[productionPanel]?.visibility = View.GONE
                detailSheet.visibility = View.VISIBLE
                // Posted so the scroll runs after the newly shown bodies are laid out and
                // panel.top is current.
                scroll.post { scroll.smoothScrollTo(0, systemPanel.top) }
            },
        )
        // The three tabs share the bar equally through weight 1, with 2dp margins on each side.
        for ((title, icon, action) in actions) {
            val tab = HudControls.button(this, title, icon, action)
            navigation.addView(tab, LinearLayout.LayoutParams(0, dp(64), 1f).apply {
                marginStart = dp(2); marginEnd = dp(2)
            })
        }
        // Gebiete opens the production menu. The control floats over the world at the top start
        // corner.
        val fieldControl = HudControls.button(this, "Gebiete", "fields") {
            menuBodies[productionPanel]?.visibility = View.VISIBLE
            menuBodies[systemPanel]?.visibility = View.GONE
            detailSheet.visibility = View.VISIBLE
            scroll.post { scroll.smoothScrollTo(0, productionPanel.top) }
        }
        root.addView(fieldControl, FrameLayout.LayoutParams(dp(64), dp(68), Gravity.TOP or Gravity.START).apply {
            // The fixed 180dp offset is only a first guess. The HUD layout listener replaces it
            // with the HUD height plus 8dp.
            topMargin = dp(180)
            leftMargin = dp(12)
        })
        // The field control sits just below the HUD, whatever its height.
        hud.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            for (control in listOf(fieldControl)) {
                val params = control.layoutParams as FrameLayout.LayoutParams
                val top = hud.height + dp(8)
                if (params.topMargin != top) {
                    params.topMargin = top
                    control.layoutParams = params
                }
            }
        }
        // Stores the slot first, so the production menu opened right after can refer to that
        // territory.
        openManagement = { slot ->
            if (!busy) {
                selectedTerritory = slot
                menuBodies[productionPanel]?.visibility = View.VISIBLE
                menuBodies[systemPanel]?.visibility = View.GONE
                detailSheet.visibility = View.VISIBLE
                scroll.post { scroll.smoothScrollTo(0, productionPanel.top) }
            }
        }
        // Replaces the earlier slot handler. A slot tap now also brings up the production menu in
        // the sheet.
        world.onSlot = { slot ->
            if (!busy) {
                openSlot(slot)
                menuBodies[productionPanel]?.visibility = View.VISIBLE
                menuBodies[systemPanel]?.visibility = View.GONE
                detailSheet.visibility = View.VISIBLE
                scroll.post { scroll.smoothScrollTo(0, productionPanel.top) }
            }
        }
        // Back closes the open panel, then the sheet, then the detail view.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // closeCurrent returns true when it closed a panel. The territory selection goes
                // with it.
                if (GamePanel.closeCurrent(this@MainActivity)) {
                    selectedTerritory = null
                    territoryPanel = null
                } else if (detailSheet.visibility == View.VISIBLE) {
                    detailSheet.visibility = View.GONE
                } else if (!world.exitDetail()) {
                    // The callback is disabled during the forwarded call, so the dispatcher skips
                    // it and does not recurse into this handler. It is enabled again afterwards.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
        world.onBuildingSlot = { slot ->
            if (!busy) {
                // optInt returns 0 when a territory has no slot entry, so such entries only match
                // slot 0.
                val field = industry?.site?.territories?.firstOrNull { it.optInt("slot") == slot }
                // Outer slots without an active territory and without a building open the territory.
                if (slot >= 6 && field?.optString("status") != "active") {
                    if (industry?.site?.buildings?.none { it.slot == slot } == true) {
                        // An outer slot with no territory entry and no building does nothing.
                        if (field != null) openTerritory(field)
                    } else {
                        openSlot(slot)
                    }
                } else {
                    openSlot(slot)
                }
            }
        }
        // Cached position and state are shown until the server answers.
        if (PositionReader(this).permitted()) {
            // The cached position is only applied when location access is permitted.
            lastLocation = startupCache.position()
        }
        // runCatching keeps a malformed cached state from crashing startup. The live state from
        // the server replaces it later.
        startupCache.state()?.let { runCatching { render(it, false) } }
        lifecycleScope.launch {
            // repeatOnLifecycle starts the poller each time the activity reaches STARTED and
            // cancels it when the activity stops, so no polling runs in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) { runForegroundPoller() }
        }
        world.onFortify = { slot ->
            industry?.site?.territories?.firstOrNull { it.getInt("slot") == slot && it.getString("status") == "unclaimed" }?.let { territory ->
                openTerritory(territory)
                territoryConfirmSlot = slot
                // The confirm slot is set just before this call, so the action runs for the slot
                // that was tapped.
                performTerritoryAction()
            }
        }
        lifecycleScope.launch {
            // Territory and building observers run in their own coroutines, each restarted and
            // cancelled with the STARTED state like the poller.
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeTerritories() }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeBuildings() }
        }
    }



    /*
     * Builds the activity's screen in code. Factory helpers create styled labels, panels, collapsible
     * menus, buttons, input fields and resource cells, and each one adds itself to the parent layout
     * it is given. A sheet holds a production panel and a system panel. showPanel shows the chosen
     * panel, hides the other, expands the panel's menu body through the menuBodies map that menu
     * fills, and scrolls the sheet back to the top. Slot taps and guide destinations all end in
     * showPanel or a territory. The busy flag blocks action buttons and slot opening, and onStop stops
     * the world view's hold and, while location is active, the work job.
     */

    // --- Zentrale Elementfabriken für Beschriftungen, Tafeln, Menüs, Knöpfe und Felder. ---
    private fun dp(value: Int): Int = GameStyle.dp(this, value)
    /**
     * Adds the new TextView to the layout held in section and returns it, so callers such
     * as eyebrow can restyle it after it is already attached.
     */
    private fun label(
        section: LinearLayout,
        value: String,
        size: Float = 14f
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(GameStyle.text)
        setPadding(0, dp(5), 0, dp(5))
        includeFontPadding = false
    }.also { section.addView(it) }

    private fun eyebrow(section: LinearLayout, value: String) =
        label(section, value, 10f).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = .13f
            setTextColor(GameStyle.muted)
        }

    /**
     * Vertical, full-width block with a 14dp top margin; active picks the highlighted
     * GameStyle.panel background.
     */
    private fun panel(layout: LinearLayout, active: Boolean = false) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GameStyle.panel(this@MainActivity, active)
        setPadding(dp(16), dp(15), dp(16), dp(15))
    }.also {
        layout.addView(
            it,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(14) }
        )
    }

    // Die Kopfzeile ist die komplette Drucktaste zum Auf- und Zuklappen.
    private fun menu(
        menuBodies: MutableMap<View, LinearLayout>,
        layout: LinearLayout,
        title: String,
        subtitle: String,
        expanded: Boolean = false
    ): Pair<LinearLayout, LinearLayout> {
        val container = panel(layout, active = true)
        val header = Button(this).apply {
            isAllCaps = false
            textSize = 20f
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            setTextColor(GameStyle.cyan)
            backgroundTintList = null
            background = GameStyle.button(this@MainActivity)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            minimumHeight = dp(56)
        }
        container.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        container.addView(TextView(this).apply {
            text = subtitle
            textSize = 12f
            setTextColor(GameStyle.muted)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        })
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The body starts hidden unless expanded is set; showPanel can later force it visible from
        // outside.
        body.visibility = if (expanded) View.VISIBLE else View.GONE
        container.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Header reads the title plus "−" when open or "+" when closed, and the content
        // description gives screen readers the same state as "aufgeklappt" or "zugeklappt".
        fun update() {
            header.text = "$title   " + if (body.visibility == View.VISIBLE) "−" else "+"
            header.contentDescription = "$title, " +
                if (body.visibility == View.VISIBLE) "aufgeklappt" else "zugeklappt"
        }
        header.setOnClickListener {
            body.visibility =
                if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            update()
        }
        // Nach jedem Layout zeigt die Kopfzeile wieder den aktuellen Aufklappzustand.
        body.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> update() }
        update()
        // Keyed by the container, so showPanel finds this body only when the panel it is given is
        // exactly this container.
        menuBodies[container] = body
        return container to body
    }

    private fun button(
        section: LinearLayout,
        value: String,
        green: Boolean = false,
        click: () -> Unit
    ) = Button(this).apply {
        text = value
        isAllCaps = false
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        letterSpacing = .025f
        backgroundTintList = null
        background = GameStyle.button(this@MainActivity, green)
        // The first state set, the negated state_enabled, matches disabled buttons and gives them
        // Muted; the empty set matches every other state: Cyan for green buttons, Text otherwise.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(GameStyle.muted, if (green) GameStyle.cyan else GameStyle.text)
        ))
        minHeight = dp(50)
        minimumHeight = dp(50)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { if (!busy) click() }
        section.addView(
            this,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(9) }
        )
        actionButtons.add(this)
    }

    private fun field(section: LinearLayout, hint: String, value: String) =
        EditText(this).apply {
            this.hint = hint
            contentDescription = hint
            setText(value)
            textSize = 16f
            setTextColor(GameStyle.text)
            setHintTextColor(GameStyle.muted)
            setSingleLine(true)
            backgroundTintList = null
            background = GameStyle.panel(this@MainActivity)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minHeight = dp(48)
        }.also {
            section.addView(
                it,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            )
        }

    private fun resource(layout: LinearLayout, title: String, color: Int, tag: String): TextView {
        // The value TextView inside this cell is the one returned; the title above it only labels
        // it.
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GameStyle.panel(this@MainActivity)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        layout.addView(
            cell,
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                // childCount is read before addView, so the first cell gets no left margin and
                // each later one gets 10dp; with weight 1 and width 0 all cells share the row
                // equally.
                if (layout.childCount > 0) leftMargin = dp(10)
            }
        )
        cell.addView(TextView(this).apply {
            text = title
            textSize = 10f
            letterSpacing = .14f
            setTextColor(color)
        })
        cell.addView(TextView(this).apply {
            // The dash shows until the value is filled in; the tag lets code find this view by
            // tag.
            text = "—"
            this.tag = tag
            textSize = 27f
            setTextColor(GameStyle.text)
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        })
        // Index 1 is the value view because the title was added first at index 0.
        return cell.getChildAt(1) as TextView
    }

    private fun showPanel(
        productionPanel: LinearLayout,
        systemPanel: LinearLayout,
        menuBodies: Map<View, LinearLayout>,
        sheet: LinearLayout,
        sheetScroll: ScrollView,
        panel: LinearLayout
    ) {
        // One of the two panels becomes visible; a panel that is neither of them leaves both
        // hidden while the sheet still opens.
        listOf(productionPanel, systemPanel).forEach {
            it.visibility = if (it == panel) View.VISIBLE else View.GONE
        }
        // Der Inhalt des Zielmenüs wird aufgeklappt.
        menuBodies[panel]?.visibility = View.VISIBLE
        sheet.visibility = View.VISIBLE
        // Das Blatt liegt über allen anderen Ansichten.
        sheet.bringToFront()
        // Posting defers the scroll until after the pending layout pass, so it applies to the
        // newly shown content.
        sheetScroll.post { sheetScroll.scrollTo(0, 0) }
    }

    private fun selectDroniDestination(
        productionPanel: LinearLayout,
        systemPanel: LinearLayout,
        menuBodies: Map<View, LinearLayout>,
        sheet: LinearLayout,
        sheetScroll: ScrollView,
        destination: DroniGuide.Action
    ) {
        showPanel(
            productionPanel,
            systemPanel,
            menuBodies,
            sheet,
            sheetScroll,
            when (destination) {
                // Only SYSTEM leads to the system panel; every other action opens production.
                DroniGuide.Action.SYSTEM -> systemPanel
                else -> productionPanel
            }
        )
    }

    // Das Blatt nimmt höchstens 62 % der Höhe ein und endet über der Fußleiste.
    private fun layoutSheet(
        root: FrameLayout,
        menuBar: LinearLayout,
        navigation: LinearLayout,
        sheet: LinearLayout,
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Example with root 2000px, menu bar 200, navigation 160, dp(8)=16: maximum 1624, 62% is
        // 1240, so height 1240. With root 800, bars 300 each: 184 is raised to dp(120), e.g. 240,
        // and min(496, 240) gives 240.
        val maximum = (root.height - menuBar.height - navigation.height - dp(8))
            .coerceAtLeast(dp(120))
        val params = sheet.layoutParams as FrameLayout.LayoutParams
        val height = minOf((root.height * .62f).toInt(), maximum)
        // Layout params are written only when height or margin changed, because setting
        // layoutParams requests another layout and would otherwise do so on every pass.
        if (params.height != height || params.bottomMargin != navigation.height) {
            params.height = height
            params.bottomMargin = navigation.height
            sheet.layoutParams = params
        }
    }

    private fun showSystemPanel(
        productionPanel: LinearLayout,
        systemPanel: LinearLayout,
        menuBodies: Map<View, LinearLayout>,
        sheet: LinearLayout,
        sheetScroll: ScrollView
    ) {
        showPanel(productionPanel, systemPanel, menuBodies, sheet, sheetScroll, systemPanel)
    }

    private fun showProductionPanel(
        productionPanel: LinearLayout,
        systemPanel: LinearLayout,
        menuBodies: Map<View, LinearLayout>,
        sheet: LinearLayout,
        sheetScroll: ScrollView
    ) {
        showPanel(productionPanel, systemPanel, menuBodies, sheet, sheetScroll, productionPanel)
    }

    private fun openSlot(
        productionPanel: LinearLayout,
        systemPanel: LinearLayout,
        menuBodies: Map<View, LinearLayout>,
        sheet: LinearLayout,
        sheetScroll: ScrollView,
        slot: Int
    ) {
        // Slots below 6, negatives included, open the production panel; from 6 up, the territory
        // whose "slot" equals the number opens, and if none matches or industry is null, nothing
        // happens.
        if (slot < 6) showProductionPanel(productionPanel, systemPanel, menuBodies, sheet, sheetScroll) else industry?.site?.territories
            ?.firstOrNull { it.getInt("slot") == slot }
            ?.let { openTerritory(it) }
    }

    private fun openSlotIfIdle(
        productionPanel: LinearLayout,
        systemPanel: LinearLayout,
        menuBodies: Map<View, LinearLayout>,
        sheet: LinearLayout,
        sheetScroll: ScrollView,
        slot: Int
    ) {
        if (!busy) openSlot(
            productionPanel,
            systemPanel,
            menuBodies,
            sheet,
            sheetScroll,
            slot
        )
    }

    override fun onStop() {
        // The world's hold is cancelled on every stop, before the superclass call.
        world.cancelHold()
        if (locationActive) workJob?.cancel()
        super.onStop()
    }


    /*
     * An activity that runs one user action at a time, sends queued server requests under a shared
     * lock and shows the returned game state in text views. work() blocks further presses and disables
     * the buttons, waits for any running poll to finish, runs the action and re-enables everything in
     * finally. mutate() and sendPending() hand the request to requests, render the reply, then fetch
     * and render a fresh "state". render() parses the JSON into state and industry and fills the
     * summary, the drive and steel figures and the booking journal.
     */

    // Runs one action at a time; a press while another action is running only shows a hint.
    private fun work(action: suspend () -> Unit) {
        if (busy) {
            findViewById<FrameLayout>(android.R.id.content)
                .findViewWithTag<TextView>("gameActionFeedback")
                ?.text = "Aktion läuft bereits. Bitte kurz warten."
            return
        }
        setBusy(true)
        BuildChoiceUi.setBusy(findViewById(android.R.id.content), true)
        actionButtons.forEach { it.isEnabled = false }
        // The job is launched in lifecycleScope, so it is cancelled when the activity's lifecycle
        // is destroyed.
        workJob = lifecycleScope.launch {
            try {
                // Waits until a running poll has finished before starting the action.
                while (polling) delay(50)
                action()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                status.text = (e.message ?: "Verbindung fehlgeschlagen.") +
                    if (pending() == null) "" else " Anfrage gespeichert; bitte wiederholen."
                findViewById<FrameLayout>(android.R.id.content).findViewWithTag<TextView>("gameActionFeedback")?.text = status.text
            } finally {
                // Runs after success, failure and cancellation alike, so the buttons and the
                // build-choice UI never stay disabled.
                setBusy(false)
                actionButtons.forEach { it.isEnabled = true }
                BuildChoiceUi.setBusy(findViewById(android.R.id.content), false)
            }
        }
    }

    // Queues the request, then sends it while holding the shared request lock.
    suspend fun mutate(path: String, body: JSONObject) {
        AutoStepSync.requestLock.withLock {
            requests.prepare(path, body)
            sendPendingUnlocked()
        }
    }

    /**
     * A kotlinx Mutex is not reentrant, so sendPendingUnlocked() must run only while requestLock
     * is already held. Calling sendPending() from inside mutate() would wait on itself forever.
     */
    suspend fun sendPending() {
        AutoStepSync.requestLock.withLock { sendPendingUnlocked() }
    }

    private suspend fun sendPendingUnlocked() {
        // Checked before sending so a successful step sync can be recorded afterwards.
        val wasStepsSync = requests.current()?.let { JSONObject(it).optString("path") == "steps/sync" } == true
        requests.send(api())?.let {
            if (wasStepsSync) AutoStepSync.markSuccess(this)
            render(it)
        }
        // The state is fetched again even when send() returned null, so the screen follows the
        // server after every attempt.
        render(api().request("state"))
    }

    // Shows when the last automatic step sync was confirmed, followed by the stored status text.
    fun renderStepAutoStatus() {
        val view = stepAutoStatus ?: return
        val lastSuccess = prefs.getLong("step_auto_success", 0L)
        // A stored value of 0L is the default, so it means no success has been recorded yet.
        val pulse = if (lastSuccess == 0L) "Noch kein automatischer Abgleich bestätigt."
            else "Letzter Abgleich: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastSuccess))
        view.text = pulse + "\n" + prefs.getString("step_auto_status", "Freigabe der gewählten Schrittquelle erforderlich.")
    }

    internal fun render(s: JSONObject, confirmed: Boolean = true) {
        renderStepAutoStatus()
        val parsed = IndustryState.parse(s)
        state = s
        industry = parsed
        // With confirmed false the state is shown but not cached, the request version is not
        // accepted, and the summary reads as updating.
        if (confirmed) startupCache.saveState(s)
        renderDroni()
        // True whenever the stored economy_version is missing or differs from "2".
        val first = prefs.getString("economy_version", null) != "2"
        val hadPending = if (confirmed) requests.acceptVersion() else false
        if (first && confirmed) status.text = "Neue Wirtschaft: alte Bestände wurden zurückgesetzt. " +
            "Konto und Schritttage bleiben erhalten. Das Startpaket erhältst du bei Standortgründung." +
            if (hadPending) " Alte ausstehende Anfrage wurde entfernt." else ""
        summary.text = when {
            !confirmed -> "Letzter Spielstand · wird aktualisiert …"
            parsed.demo -> "DEMO-MODUS · Separate Testwirtschaft"
            else -> "● VERBUNDEN · Dein Industriegebiet"
        }
        // The German locale groups thousands with dots, so a drive of 12345 shows as "12.345".
        driveValue.text = NumberFormat.getIntegerInstance(Locale.GERMANY).format(parsed.drive)
        // With no site, the steel value shows 0.
        steelValue.text = NumberFormat.getIntegerInstance(Locale.GERMANY).format(parsed.site?.steel ?: 0L)
        renderSite()
        val ledger = s.getJSONArray("ledger")
        // At most the first 8 ledger entries are shown, one per line as "kind · resource delta". A
        // ledger of 20 entries gives 8 lines, and an empty ledger leaves only the heading.
        journal.text = "LETZTE BUCHUNGEN\n" + (0 until minOf(8, ledger.length())).joinToString("\n") {
            val entry = ledger.getJSONObject(it); "${entry.getString("kind")} · ${entry.getString("resource")} ${entry.getLong("delta")}"
        }
    }

    /*
     * Redraws the home screen from the current industry state and the last location fix, and opens the
     * combat and defense dialogs. renderSite reads both fields and rebuilds everything: the combat
     * badge, the territory panel, the map view, the founding buttons and any overlay panels that are
     * still open. It then rebuilds the resource summary and the buttons for buildings, the boost and
     * territories. The busy flag is applied to every button it creates. openDefense and openCombat
     * look up the site again from industry and pass the player's choice into work.
     */






    internal fun renderSite() {
        val industry = industry
        val site = industry?.site
        // The badge update is skipped until combatBadge has been assigned.
        if (::combatBadge.isInitialized) {
            // Keeps only running PvP missions; with no site this list is empty.
            val pvp = site?.let { PvpUi.missions(it) }.orEmpty()
                .filter { mission -> mission.optString("status") == "running" }
            val incoming = pvp.count { it.optBoolean("defending") }
            // Priority: an incoming attack first, then a count of running missions, then the
            // no-site prompt. For example, 2 running combat missions and 1 running PvP mission
            // with none defending give "EINSATZ-HQ · 3 laufend".
            combatBadge.text = if (incoming > 0) {
                "ANGRIFF AUF DEIN GEBIET · $incoming"
            } else if (site != null) {
                val active = CombatUi.missions(site).count {
                    it.getString("status") == "running"
                } + pvp.size
                "EINSATZ-HQ · $active laufend"
            } else {
                "EINSATZ-HQ · Standort erforderlich"
            }
            // Gold marks an attack on the player's own area; every other state is cyan.
            combatBadge.setTextColor(if (incoming > 0) GameStyle.gold else GameStyle.cyan)
        }
        updateTerritoryPanel()
        world.site = site
        // The founding buttons are only offered while no site exists.
        actionButtons.filter {
            it.text.toString() in listOf(
                "Standort hier gründen",
                "DEMO: Standort gründen"
            )
        }
            .forEach { it.visibility = if (site == null) View.VISIBLE else View.GONE }
        world.position = lastLocation?.let { it.latitude to it.longitude }
        world.fix = lastLocation
        // If the PvP overview is currently shown (found by its tag), it is opened again so it
        // reflects the new state.
        findViewById<View>(android.R.id.content).findViewWithTag<View>("pvpOverview")?.let {
            openPvpHq()
        }
        // The open research overview keeps its slot number in the R.id.research_slot tag, and
        // that slot is used to reopen the panel; a tag of any other type throws on the cast.
        findViewById<View>(android.R.id.content).findViewWithTag<View>(
            "researchOverview"
        )?.let { showBuildingPanel(it.getTag(R.id.research_slot) as Int) }
        val root = findViewById<View>(android.R.id.content)
        // These panels refresh only when a site exists.
        if (site != null) {
            CombatUi.refresh(root, site)
            DroneProductionUi.refresh(root, site)
            IndustryBuildingUi.refresh(root, site)
            BuildChoiceUi.refresh(
                root,
                site,
                industry?.drive ?: 0
            )
        }

        productionBadge.text = if (site == null) {
            "Standort gründen"
        } else {
            "⚡ ${site.generation} Energie · ${site.used} genutzt"
        }
        industrySummary.text = if (site == null) {
            "Startpaket: 60 Stahl + 1.000 Antrieb. " +
                "Der Standort bleibt fest. Erst Solar, Mine und Stahlwerk bauen, dann ausbauen."
        } else {
            val currentLocation = lastLocation
            // With no fix the suffix is empty, so the summary ends at the offline-production line.
            val location = if (currentLocation == null) {
                ""
            } else {
                // distanceBetween writes the distance in metres into element 0, so a one-element
                // array is enough.
                val distance = FloatArray(1)
                Location.distanceBetween(
                    currentLocation.latitude,
                    currentLocation.longitude,
                    site.latitude,
                    site.longitude,
                    distance
                )
                "\nZuletzt gemessen: ${distance[0].toInt()} m entfernt · " +
                    "Bauen bis 100 m; Bau prüft frisch."
            }
            "◈ Erz  ${site.iron}/${site.capacity}     ◈ Stahl  ${site.steel}/${site.capacity}\n" +
                "◇ Baudrohnen  ${site.builders}     ◆ Kampfdrohnen  ${site.fighters}\n" +
                "Strombedarf ${site.demand} · Produktion auch offline$location"
        }
        // The list is cleared before the early return, so with no site it stays empty.
        buildingList.removeAllViews()
        site ?: return
        buildingList.addView(
            Button(this).apply {
                text = "Gebäude ansehen"
                isAllCaps = false
                isEnabled = !busy
                minHeight = GameStyle.dp(this@MainActivity, 52)
                setTextColor(GameStyle.cyan)
                background = GameStyle.button(this@MainActivity)
                setOnClickListener { showBuildings?.invoke(0) }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        // The boost button appears only when the site carries a boost object.
        site.boost?.let { boost ->
            val active = boost.optBoolean("active")
            buildingList.addView(
                Button(this).apply {
                    // Remaining time is rounded up to whole minutes: 61 s gives (61+59)/60 = 2,
                    // and 0 s gives 0.
                    text = if (active) {
                        "Wirtschaftsboost ×${boost.getInt("multiplier")} · " +
                            "noch ${(boost.getInt("remaining_seconds") + 59) / 60} Min."
                    } else {
                        "Wirtschaftsboost · ${boost.getInt("cost")} Antrieb aus Schritten"
                    }
                    isEnabled = !busy
                    isAllCaps = false
                    setTextColor(GameStyle.text)
                    background = GameStyle.button(this@MainActivity)
                    setOnClickListener {
                        // The button may outlive a change to busy, so the flag is checked again at
                        // click time.
                        if (busy) return@setOnClickListener
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Wirtschaftsboost für diese Zone")
                            .setMessage(
                                "${boost.getInt("multiplier")}× Produktionsausbeute und " +
                                    "Stromerzeugung für ${boost.getInt("duration_seconds") / 60} Minuten. " +
                                    "Gilt für Heimat und aktive Außenfelder, auch offline. " +
                                    "Rohstoffverbrauch und Strombedarf bleiben gleich. " +
                                    "Lagergröße und Bauzeiten bleiben gleich; pausierte oder blockierte Gebäude bleiben inaktiv.\n" +
                                    "Kosten: ${boost.getInt("cost")} Antrieb aus bereits " +
                                    "gutgeschriebenen Schritten.\n" +
                                    "Verfügbar: ${this@MainActivity.industry?.drive ?: 0L} Antrieb."
                            )
                            .setNegativeButton("Schließen", null)
                            .apply {
                                // An active boost gives a dialog for information only, with no
                                // button to activate it again.
                                if (!active) {
                                    setPositiveButton("Boost aktivieren") { _, _ ->
                                        work { activateBoost(site) }
                                    }
                                }
                            }
                            .show()
                    }
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            )
        }

        // Always draws exactly six slots, 0 to 5, each showing the first building whose slot
        // matches.
        repeat(6) { slot ->
            val building = site.buildings.firstOrNull { it.slot == slot }
            val label = if (building == null) {
                // Empty slots 1 and 5 get fixed labels; any other empty slot gets a generic build
                // label.
                when (slot) {
                    1 -> "Bauplatz 1: Eisenvorkommen"
                    5 -> "Drohnenfabrik bauen"
                    else -> "Bauplatz $slot: Bauen"
                }
            } else {
                "${buildingIcon(building.type)}  ${buildingName(building.type)}\n" +
                    "STUFE ${building.level}    ·    ${statusName(building.status)}"
            }
            buildingList.addView(
                Button(this).apply {
                    text = label
                    textSize = 15f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(
                        GameStyle.dp(this@MainActivity, 16),
                        GameStyle.dp(this@MainActivity, 14),
                        GameStyle.dp(this@MainActivity, 16),
                        GameStyle.dp(this@MainActivity, 14)
                    )
                    minHeight = GameStyle.dp(this@MainActivity, 72)
                    isEnabled = !busy
                    isAllCaps = false
                    setTextColor(GameStyle.text)
                    // The tint is cleared so it does not recolour the GameStyle background.
                    backgroundTintList = null
                    background = GameStyle.button(this@MainActivity)
                    setOnClickListener { if (!busy) openSlot(slot) }
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = GameStyle.dp(this@MainActivity, 8)
                }
            )
        }

        // Territory buttons follow the six slots. getInt and getString throw if a territory lacks
        // slot, status or garrison.
        site.territories.forEach { territory ->
            buildingList.addView(
                Button(this).apply {
                    text = "Außenfeld ${FieldLabels.id(
                        territory.getInt("slot")
                    )} · ${territoryStatus(territory.getString("status"))} · " +
                        "Garnison ${territory.getInt("garrison")}"
                    isEnabled = !busy
                    isAllCaps = false
                    setTextColor(GameStyle.text)
                    background = GameStyle.button(this@MainActivity)
                    setOnClickListener { if (!busy) openTerritory(territory) }
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            )
        }
    }

    /**
     * Returns without feedback if there is no site or no territory for the slot. optInt defaults
     * to 0, so a territory with no slot matches slot 0.
     */
    private fun openDefense(slot: Int) {
        val site = industry?.site ?: return
        val territory = site.territories.firstOrNull { it.optInt("slot") == slot } ?: return
        DefenseUi.prepare(this, site, territory) { count -> work { sendDefense(this, site, slot, count) } }
    }

    private fun openCombat(slot: Int) {
        val site = industry?.site ?: return
        // A running mission for this slot is shown as a card with a refresh button instead of a
        // new deployment. The return keeps the preparation dialog from opening as well.
        val mission = CombatUi.missions(site).firstOrNull {
            it.getInt("slot") == slot && it.getString("status") == "running"
        }
        if (mission != null) {
            GamePanel(this, "Laufender Einsatz").apply {
                CombatUi.card(this, mission)
                button("Aktualisieren") { work { refreshState() } }
            }
            return
        }
        // A site without combat data only gets a status message, and no dialog opens.
        if (site.combat == null) {
            status.text = "Kampfsystem auf diesem Server noch nicht verfügbar."
            return
        }
        CombatUi.prepare(this, site, slot) { troops ->
            work { sendCombat(this, site, slot, troops) }
        }
    }

    /*
     * Builds the game's combat, PvP and outer-field panels from the cached `industry` site, and hands
     * their server actions to `work`, sometimes after a location fix from `locate`. `openCombatHq` and
     * `openTerritory` check for running missions first and switch to the combat or PvP view instead of
     * their own panel. `openFreeSite` picks the first unclaimed slot, opens it through `openTerritory`
     * with the tapped coordinates, and then triggers the territory action at once. `openTerritory`
     * clears and refills the `territory*` fields, and `updateTerritoryPanel` and
     * `performTerritoryAction` work on that state, so the panel must be opened before either runs.
     */



    private fun openCombatHq() {
        val site = industry?.site ?: return
        // A running PvP mission where this site is defending takes priority, so the HQ goes
        // straight to the PvP overview.
        val activePvp = PvpUi.missions(site).any {
            it.optBoolean("defending") && it.optString("status") == "running"
        }
        if (activePvp) {
            openPvpHq()
            return
        }

        val panel = GamePanel(this, "Einsatz-HQ · ${site.fighters} frei")
        if (site.pvp?.optBoolean("enabled") == true) {
            panel.button("PvP · Angriffe & Rückeroberung") { openPvpHq() }
        }
        val missions = CombatUi.missions(site)
        // Example: slot 3 is "blocked" and has a mission on slot 3 with status "running"; it gets
        // no attack button and appears only as a mission card.
        val blockades = site.territories.filter { territory ->
            territory.getString("status") == "blocked" &&
                missions.none { mission ->
                    mission.getInt("slot") == territory.getInt("slot") &&
                        mission.getString("status") == "running"
                }
        }
        panel.text(
            "Eigene Außenfelder sichern. Berichte zeigen den letzten bestätigten Serverstand."
        )
        panel.button("Gespeicherte Anfrage wiederholen") {
            work { confirmPending() }
        }
        panel.button("Berichte aktualisieren") {
            work { refreshState() }
        }
        blockades.forEach { territory ->
            panel.button("Angreifen · ${FieldLabels.id(territory.getInt("slot"))}") {
                openCombat(territory.getInt("slot"))
            }
        }
        site.territories.filter { it.optString("status") == "active" }.forEach { territory ->
            panel.button("${FieldLabels.id(territory.getInt("slot"))} · Verteidigung ${territory.optInt("garrison")}") {
                openDefense(territory.getInt("slot"))
            }
        }
        missions.sortedBy { it.optInt("slot") }.forEach { CombatUi.card(panel, it) }
        // Active territories do not count here, so the hint can appear even when defense buttons
        // were listed.
        if (missions.isEmpty() && blockades.isEmpty()) {
            panel.text("Keine Einsätze oder NPC-Blockaden. Erschließe zuerst ein Außenfeld mit einer Baudrohne.")
        }
    }

    internal fun openPvpHq() {
        val site = industry?.site ?: return
        val panel = GamePanel(this, "PvP · Außenfelder")
        panel.body.tag = "pvpOverview"
        panel.text(
            "Heimat geschützt · Angriffe vor Ort · Rückeroberung 24 Stunden aus der Ferne",
            size = 13
        )
        site.pvp?.optJSONArray("reclaims")?.let { reclaims ->
            for (i in 0 until reclaims.length()) {
                val reclaim = reclaims.getJSONObject(i)
                panel.button("${FieldLabels.id(reclaim.getInt("slot"))} zurückerobern · ohne GPS") {
                    choosePvp(reclaim.getInt("territory_id"), reclaim = true)
                }
                // The `expires_at` value is in seconds and is multiplied by 1000 because `Date`
                // takes milliseconds.
                panel.text(
                    "Recht endet: ${DateFormat.getDateTimeInstance().format(Date(reclaim.getLong("expires_at") * 1000))}",
                    size = 12
                )
            }
        }
        site.pvp?.optJSONArray("missions")?.let { missions ->
            for (i in 0 until missions.length()) {
                val mission = missions.getJSONObject(i)
                val defender = mission.optBoolean("defending")
                val running = mission.optString("status") == "running"
                val role = if (defender) "VERTEIDIGUNG" else "ANGRIFF"
                panel.text("$role · Einsatz ${mission.optInt("id")}", size = 20)
                panel.body.addView(
                    DefenseView(this).apply {
                        pvp = true
                        // The view always shows the player's side as `defenders`, so for an attack
                        // the mission's attackers fill that slot.
                        defenders = mission.optInt(if (defender) "defenders" else "attackers")
                        enemy = mission.optInt(if (defender) "attackers" else "defenders")
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, GameStyle.dp(this, 190))
                )
                panel.text(
                    "${mission.optInt("attackers")} Angreifer · ${mission.optInt("defenders")} Verteidiger"
                )
                val outcome = if (running) {
                    "Kampf läuft · nächste Runde in ${mission.optInt("next_report_seconds")} s"
                } else {
                    val won = mission.optString("status") == "won"
                    // The status "won" is read from the attacker's side: a defender sees "won" as
                    // "Niederlage", and an attacker sees any finished status other than "won" as
                    // "Niederlage".
                    if (won == defender) "Niederlage" else "Sieg"
                }
                panel.text(outcome, size = 15, color = if (running) GameStyle.gold else GameStyle.cyan)
                if (running && defender) {
                    panel.button("Aus der Ferne verstärken") {
                        // The current `industry` site is preferred over the captured `site`, which
                        // can be stale by the time the button is tapped.
                        PvpUi.choose(
                            this,
                            "Verteidigung verstärken",
                            industry?.site ?: site,
                            remote = true
                        ) { troops -> work { reinforceRemotely(mission, troops) } }
                    }
                }
            }
        }
        panel.button("Fremde Außenfelder in der Nähe") { locate { loc -> work { showPvpTargets(loc) } } }
        panel.button("Serverstand aktualisieren") { work { refreshPvpHq() } }
        // The retry button is added only when `pending()` returns a non-null value.
        if (pending() != null) panel.button("Gespeicherte Anfrage wiederholen") { work { sendPendingPvpHq() } }
    }

    internal fun choosePvp(territory: Int, reclaim: Boolean) {
        val site = industry?.site ?: return
        // Reclaims are sent without a position; attacks need a current location fix.
        fun submit(troops: Int, position: Location?) {
            work { submitPvp(territory, troops, position) }
        }
        // Reclaims open the troop picker in defender mode, and normal attacks open it in attacker
        // mode.
        PvpUi.choose(
            this,
            if (reclaim) "Gebiet zurückerobern" else "Außenfeld angreifen",
            site,
            remote = reclaim
        ) { troops ->
            if (reclaim) {
                submit(troops, null)
            } else {
                locate { loc -> submit(troops, loc) }
            }
        }
    }

    /**
     * Any building type not listed falls back to the generic block glyph.
     */
    private fun buildingIcon(type: String) = when (type) {
        "drone_factory" -> "✥"
        "mine" -> "◈"
        "solar" -> "☀"
        "base" -> "⌂"
        else -> "▥"
    }

    /**
     * Unknown status strings are shown unchanged rather than translated.
     */
    private fun territoryStatus(status: String) = when (status) {
        "unclaimed" -> "Unerschlossen"
        "preparing" -> "Wird befestigt"
        "active" -> "Nutzbar"
        "blocked" -> "Durch NPCs blockiert"
        else -> status
    }

    private fun openFreeSite(latitude: Double, longitude: Double) {
        if (busy) return
        // Takes the first unclaimed slot in list order. If there is no site or no free slot, an
        // information panel opens and nothing is sent.
        val blank = industry?.site?.territories?.firstOrNull { it.optString("status") == "unclaimed" }
            ?: run {
                GamePanel(this, "Standort einnehmen").text(
                    if (industry?.site == null) "Gründe zuerst deine Heimat." else "Alle Außenfeldplätze sind belegt oder reserviert."
                )
                return
            }
        openTerritory(blank, latitude to longitude)
        // This runs right after `openTerritory` and relies on the `selectedTerritory` and
        // `territoryTarget` values it has just set.
        performTerritoryAction()
    }

    private fun openTerritory(field: JSONObject, target: Pair<Double, Double>? = null) {
        fun dp(value: Int) = GameStyle.dp(this, value)

        // This is assigned before the redirect checks, so the target is kept even when another
        // panel opens instead.
        territoryTarget = target
        // Checks in order: a running combat mission on this slot opens combat, a PvP defense or a
        // "reserved" field opens the PvP overview, and only otherwise is the territory panel
        // built.
        if (industry?.site?.let { CombatUi.missions(it) }?.any { mission ->
                mission.optInt("slot") == field.optInt("slot") &&
                    mission.optString("status") == "running"
            } == true
        ) {
            openCombat(field.getInt("slot"))
            return
        }
        if (industry?.site?.let { PvpUi.defending(it, field.optInt("slot")) } == true) {
            openPvpHq()
            return
        }
        if (field.optString("status") == "reserved") {
            openPvpHq()
            return
        }
        // Clears the previous field's quote, confirmation slot and occupation data, so none of it
        // carries over to the newly selected slot.
        territoryConfirmSlot = null
        territoryQuote = null
        territoryOccupation = null
        territoryOccupationMessage = null
        previousTerritoryPhase = null
        selectedTerritory = field.getInt("slot")
        val panel = GamePanel(this, "${FieldLabels.id(selectedTerritory!!)} · Gebiet")
        territoryPanel = panel
        panel.body.addView(TerritoryProgressView(this).apply { tag = "territoryProgress" }, LinearLayout.LayoutParams(MATCH_PARENT, dp(74)))
        territoryStateText = panel.text("", size = 18)
        territoryMessage = panel.feedback
        // The button starts with a loading label; `updateTerritoryPanel` is called last, once the
        // state text, message and button fields are all assigned.
        territoryAction = panel.button("Laden …") { performTerritoryAction() }
        // This plain text view acts as the refresh control, with a 48 dp minimum height so it is
        // easy to tap.
        panel.text("Aktualisieren", size = 13, color = GameStyle.muted).apply {
            minHeight = dp(48)
            isClickable = true
            setOnClickListener { work { refreshTerritory() } }
        }
        if (pending() != null) panel.button("Ausstehende Aktion wiederholen") { work { sendPendingTerritory() } }
        updateTerritoryPanel()
    }


    /*
     * Rebuilds the detail panel for the selected territory slot from the cached industry state, the
     * last GPS fix and several pending-claim fields held on the activity. It finds the zone by slot
     * and reads its "status" phase, then sets the status text, the main action label and its enabled
     * flag. It then rebuilds the defense graphic, the defense summary and one secondary button inside
     * the panel body. Views it adds carry tags and are removed by tag first, so repeated calls replace
     * them instead of stacking. It keeps the last seen phase between calls to detect a finished
     * preparation.
     */

    /**
     * Returns without touching any view if the selection, industry state, site or a territory with
     * the matching slot is missing.
     */
    private fun updateTerritoryPanel() {
        val slot = selectedTerritory ?: return
        val state = industry ?: return
        val site = state.site ?: return
        val zone = site.territories.firstOrNull { it.getInt("slot") == slot } ?: return
        val phase = zone.getString("status")
        territoryPanel?.body?.findViewWithTag<TerritoryProgressView>("territoryProgress")?.phase = phase
        if (previousTerritoryPhase == "preparing" && phase == "active") {
            territoryMessage?.text = "BEFESTIGUNG ABGESCHLOSSEN · Dein neuer Bauplatz ist bereit."
        }
        previousTerritoryPhase = phase
        // A running mission for this slot takes priority for the button label and feeds the
        // blocked-state text.
        val report = CombatUi.missions(site).firstOrNull {
            it.getInt("slot") == slot && it.getString("status") == "running"
        }
        // -1 marks a missing countdown, which makes the preparing text fall back to a generic
        // line.
        val remaining = zone.optInt("prepare_remaining_seconds", -1)
        // Own field (0 = home) within 100 m of a live, reliable GPS fix, if any
        val controlledParcel = if (
            phase != "unclaimed" || territoryQuote != null || territoryTarget != null
        ) {
            // GPS detection runs only for an unclaimed zone with no quote or target pending.
            null
        } else {
            lastLocation?.takeIf {
                it.provider != "cached-display" &&
                    FieldReach.evaluate(it, it.latitude, it.longitude) == FieldReach.State.NEAR
            }?.let { location ->
                (listOf(Triple(0, site.latitude, site.longitude)) +
                    site.territories
                        .filter { it.optString("status") != "unclaimed" }
                        .map { Triple(it.optInt("slot"), it.optDouble("latitude"), it.optDouble("longitude")) })
                    .firstOrNull { (_, latitude, longitude) ->
                        val distance = FloatArray(1)
                        // Home is listed first as slot 0, so when home and a territory both
                        // qualify, home wins.
                        Location.distanceBetween(
                            location.latitude, location.longitude, latitude, longitude, distance
                        )
                        // Worst case inside the radius: 85 m away with 20 m accuracy gives 105 and
                        // fails, while 75 m gives 95 and passes.
                        distance[0] + location.accuracy <= 100f
                    }?.first
            }
        }
        val status = when (phase) {
            "unclaimed" -> if (site.builders > 0) {
                "✓ ${site.builders} Baudrohnen bereit\nDu brauchst nur 1 – sie kommt danach zurück.\n\n" +
                    if (territoryTarget != null) {
                        "Ausgewählte Wabe einnehmen: bis auf 30 m herangehen. Dein Gebiet entsteht an der Markierung."
                    } else {
                        "Freier Gebietsplatz: entsteht an deiner GPS-Position, nicht neben der Heimat-Wabe."
                    }
            } else {
                "Keine freie Baudrohne\nProduziere zuerst eine in deiner Drohnenfabrik."
            }
            "active" -> {
                val defenders = zone.optInt("garrison")
                // Without an analysis the comparison is against Int.MAX_VALUE, so the zone reads
                // as needing reinforcement; 12 defenders against strength 10 reads as ready.
                val analysis = zone.optJSONObject("defense")?.optInt("enemy_strength")
                "$defenders VERTEIDIGER STATIONIERT\n" +
                    (if (defenders >= (analysis ?: Int.MAX_VALUE)) {
                        "Abwehrbereit · Reserve für Verluste einplanen."
                    } else {
                        "Verstärkung nötig · Gebiet kann blockiert werden."
                    }) +
                    "\nNächster Überfall: ${DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                    ).format(Date(zone.optLong("raid_at") * 1000))}"
            }
            "preparing" -> "BAUDROHNE ARBEITET\n" + if (remaining >= 0) "Noch $remaining Sekunden laut Server.\nDanach kannst du ein Gebäude bauen." else "Gebiet wird erschlossen.\nDanach kannst du ein Gebäude bauen."
            else -> report?.let(CombatUi::report) ?: "NPC-BLOCKADE\nEin Kampfeinsatz muss das Feld befreien. Stationieren allein hebt die Blockade nicht auf."
        }
        // Precedence is the occupation message, then a detected own parcel, then the phase status.
        territoryStateText?.text = when {
            phase == "unclaimed" && territoryOccupationMessage != null ->
                territoryOccupationMessage
            controlledParcel != null ->
                "GPS: bei ${if (controlledParcel == 0) "deiner Heimat" else FieldLabels.id(controlledParcel)}.\n" +
                    "Hier liegt wahrscheinlich schon dein Gebiet.\n\n" +
                    "Diese Wabe ist nur ein freier Gebietsplatz. Zum Neubau öffne dein bestehendes Gebiet."
            else -> status
        }
        // A running mission report overrides the phase-based label.
        territoryAction?.text = when {
            report != null -> "Einsatzbericht öffnen"
            // If no matching quote exists, the label depends on whether an occupation result is
            // present.
            phase == "unclaimed" -> territoryQuote?.takeIf { territoryConfirmSlot == slot }?.let {
                "Baudrohne losschicken · ${it.getLong("max_drive")} Antrieb"
            } ?: if (territoryOccupation != null) {
                if (territoryTarget != null) "Standort erneut prüfen" else "Anderen Standort prüfen"
            } else {
                "Gebiet erschließen"
            }
            phase == "preparing" -> "Drohne arbeitet …"
            phase == "active" -> "Gebäude bauen / ansehen"
            else -> "Drohnen wählen"
        }
        territoryAction?.isEnabled = when {
            phase == "preparing" -> false
            // No quote counts as cost 0; a quote with max_drive 40 against 35 drive disables the
            // button.
            phase == "unclaimed" -> site.builders > 0 && (territoryQuote?.optLong("max_drive") ?: 0L) <= state.drive
            else -> true
        }
        // Defense views are cleared first so a phase change away from active or blocked leaves
        // none behind.
        territoryPanel?.body?.let { body ->
            body.findViewWithTag<View>("defenseVisual")?.let(body::removeView)
            body.findViewWithTag<View>("defenseReport")?.let(body::removeView)
            if (phase == "active" || phase == "blocked") {
                // Inserted at index 0 so the graphic sits above the panel's other content, 190 dp
                // tall.
                val view = DefenseView(this).apply { tag = "defenseVisual" }
                view.defenders = zone.optInt("garrison")
                view.enemy = zone.optJSONObject("defense")?.optInt("enemy_strength") ?: 0
                body.addView(
                    view, 0,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        GameStyle.dp(this, 190)
                    )
                )
                val result = zone.optJSONObject("defense_report")
                // A value of 0 means no rule date, which selects the generic NPC line.
                val rulesFrom = zone.optJSONObject("defense")?.optLong("rules_from") ?: 0L
                val summary = TextView(this).apply {
                    tag = "defenseReport"
                    setTextColor(GameStyle.gold)
                    textSize = 14f
                    text = if (result != null) {
                        // Any outcome other than "won", including a missing one, is shown as
                        // broken through.
                        val outcome = if (result.optString("outcome") == "won") {
                            "ABGEWEHRT"
                        } else {
                            "DURCHBROCHEN"
                        }
                        "LETZTE NPC-ABWEHR · $outcome\n" +
                            "${result.optInt("defenders")} gegen ${result.optInt("enemy")} · −${result.optInt("losses")} eigene Drohnen\n" +
                            DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT
                            ).format(Date(result.optLong("at") * 1000))
                    } else {
                        if (rulesFrom > 0) {
                            "Neue NPC-Verlustregeln ab ${DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT
                            ).format(Date(rulesFrom * 1000))}"
                        } else {
                            "NPC-Verteidigung · kein Spielerangriff"
                        }
                    }
                    setPadding(
                        GameStyle.dp(this@MainActivity, 8),
                        GameStyle.dp(this@MainActivity, 12),
                        GameStyle.dp(this@MainActivity, 8),
                        GameStyle.dp(this@MainActivity, 12)
                    )
                }
                body.addView(summary)
            }
        }
        territoryPanel?.body?.let { body ->
            body.findViewWithTag<View>("territorySecondary")?.let(body::removeView)
            if (phase == "unclaimed") {
                // A stored occupation is preferred; otherwise a detected GPS parcel is wrapped as
                // an own occupation.
                val occupier = territoryOccupation ?: controlledParcel?.let {
                    JSONObject().put("own", true).put("slot", it)
                }
                if (occupier?.optBoolean("own") == true) {
                    val occupied = occupier.getInt("slot")
                    body.addView(
                        Button(this@MainActivity).apply {
                            tag = "territorySecondary"
                            text = if (occupied == 0) "In meiner Heimat bauen" else "${FieldLabels.id(occupied)} öffnen"
                            setTextColor(GameStyle.cyan)
                            background = GameStyle.button(this@MainActivity)
                            setOnClickListener {
                                if (occupied == 0) {
                                    showBuildings?.invoke(0)
                                } else {
                                    // If that slot is no longer among the territories, the tap
                                    // does nothing.
                                    site.territories.firstOrNull { it.optInt("slot") == occupied }?.let { openTerritory(it) }
                                }
                            }
                        }
                    )
                } else if (site.builders < 1) {
                    body.addView(
                        Button(this@MainActivity).apply {
                        tag = "territorySecondary"
                        text = "Zur Drohnenfabrik"
                        // Offered only when no building drone is free and the field is not already
                        // the player's own.
                        setOnClickListener { showBuildingPanel(5) }
                    }
                    )
                }
                // Unclaimed zones stop here, so they never get the defense or map button below.
                return
            }
            val recon = Button(this).apply {
                tag = "territorySecondary"
                isAllCaps = false
                setTextColor(GameStyle.cyan)
                background = GameStyle.button(this@MainActivity)
                text = if (phase == "active") {
                    "Verteidigung aufstellen · ${zone.optInt("garrison")} Drohnen"
                } else {
                    "Ziel auf Umgebungskarte ansehen"
                }
                setOnClickListener {
                    // Active zones open the defense setup; every other phase shows the target on
                    // the surroundings map.
                    if (phase == "active") openDefense(slot) else {
                        // The current panel is closed before the map activity starts, and the
                        // result returns through mapLauncher.
                        GamePanel.closeCurrent(this@MainActivity)
                        mapLauncher.launch(
                            Intent(this@MainActivity, MapActivity::class.java).putExtra("focus_slot", slot)
                        )
                    }
                }
            }
            body.addView(
                recon,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    GameStyle.dp(this, 56)
                )
            )
        }
    }

    /*
     * Handles a tap on a territory field of the current industry site: an active field opens its slot
     * view, a blocked field opens combat, and an unclaimed field goes through a two-tap
     * quote-then-confirm exchange with the game server. The first tap checks location permission,
     * reads or simulates the position, and stores a time-limited quote. A second tap on the same slot
     * within 45 seconds sends that quote to the confirm endpoint and merges the response into
     * `industry`. Smaller helpers turn building types and status codes into German labels, cache the
     * server catalog, and serialize position reads.
     */




    /**
     * A name from the catalog wins; the built-in labels are used only when the catalog, its
     * `buildings` object or the entry for this type is missing, and any unlisted type is labeled
     * "Stahlwerk".
     */
    private fun buildingName(type: String): String {
        val catalogName = catalog?.optJSONObject("buildings")
            ?.optJSONObject(type)
            ?.optString("name")
        if (catalogName != null) return catalogName
        return when (type) {
            "solar" -> "Solaranlage"
            "mine" -> "Eisenmine"
            "drone_factory" -> "Drohnenfabrik"
            "weapons_factory" -> "Waffenfabrik"
            "warehouse" -> "Lager"
            "base" -> "Baustation / Lager"
            else -> "Stahlwerk"
        }
    }

    /**
     * Unknown status codes are returned unchanged, so new server states still show as their raw
     * code.
     */
    private fun statusName(value: String): String {
        return when (value) {
            "running" -> "Aktiv"
            "input" -> "Rohstoff fehlt"
            "power" -> "Strom fehlt"
            "storage" -> "Lager voll"
            "territory" -> "Außenfeld blockiert"
            "paused" -> "Pausiert"
            else -> value
        }
    }


    /**
     * Memoizes the catalog after the first successful request; calls made before that request
     * finishes each send their own request.
     */
    private suspend fun loadCatalog(): JSONObject {
        catalog?.let { return it }
        return api().request("catalog").also { catalog = it }
    }

    /**
     * Fails with a readable message if the activity is not at least STARTED, and gives up stale
     * fixes older than `maxAgeMs` (default 30 s) to `PositionReader.read`.
     */
    suspend fun readPosition(maxAgeMs: Long = 30_000L): Location = locationMutex.withLock {
        check(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "Zum Orten die App öffnen." }
        locationActive = true
        try {
            PositionReader(this).read(maxAgeMs)
        } finally {
            locationActive = false
        }
    }

    /**
     * Does nothing while `busy`, or when no slot is selected, there is no site, or the slot is not
     * among the site's territories; statuses other than the three handled ones are ignored.
     */
    private fun performTerritoryAction() {
        if (busy) return
        val slot = selectedTerritory ?: return
        val site = industry?.site ?: return
        val field = site.territories.firstOrNull { it.getInt("slot") == slot } ?: return
        when (field.getString("status")) {
            "active" -> {
                territoryPanel?.close()
                openSlot(slot)
            }
            "unclaimed" -> {
                // Claiming needs at least one free builder drone, because the confirm response
                // reports `available_builders` after one is used.
                if (site.builders < 1) {
                    territoryMessage?.text = "Eine freie Baudrohne wird benötigt."
                    return
                }
                // Example: quoted at 100000 ms and tapped at 146000 ms gives 46000 > 45000, so the
                // old quote is dropped and a fresh quote is requested below.
                if (territoryQuote != null && SystemClock.elapsedRealtime() - territoryQuotedAt > 45_000) {
                    territoryQuote = null
                    territoryConfirmSlot = null
                }
                // The second tap on the quoted slot confirms. The quote is cleared before `work`
                // starts, so a quick third tap cannot confirm the same quote again.
                territoryQuote?.takeIf { territoryConfirmSlot == slot }?.let { payload ->
                    territoryQuote = null
                    territoryConfirmSlot = null
                    work { performTerritoryAction(payload, site) }
                    return
                }
                // Demo mode skips the location permission requirement.
                val permitted = PositionReader(this).permitted() || industry?.demo == true
                if (!permitted) {
                    territoryMessage?.text = "Für dieses Gebiet wird dein genauer Standort benötigt."
                    // The retry runs only if the same slot is still selected when permission comes
                    // back.
                    afterLocationPermission = { selectedTerritory?.takeIf { it == slot }?.let { performTerritoryAction() } }
                    locationPermission.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                    return
                }
                work {
                    territoryMessage?.text = "Standort wird geprüft …"
                    // Outside demo mode, the site must support claiming at the current position.
                    check(site.claimAtPosition || industry?.demo == true) { "Bitte zuerst den Spielserver aktualisieren." }
                    val payload = JSONObject().put("slot", slot)
                    // Only debug builds in demo mode send a simulated position; every other case
                    // reads a real fix and caches it in `lastLocation`.
                    if (BuildConfig.DEBUG && industry?.demo == true) {
                        payload.put("simulate_position", true)
                    } else {
                        val location = readPosition().also { lastLocation = it }
                        payload.put("at_position", true).put("position", PositionReader.payload(location))
                    }
                    territoryTarget?.let { payload.put("target", JSONObject().put("latitude", it.first).put("longitude", it.second)) }
                    val quote = try {
                        api().request("sites/${site.id}/territories/quote", payload)
                    } catch (error: ApiError) {
                        // An occupation error is shown in the panel only while the user still has
                        // this slot selected; every other error is rethrown so `work` handles it.
                        if (selectedTerritory == slot && error.details?.has("occupation") == true) {
                            territoryOccupation = error.details.getJSONObject("occupation")
                            territoryOccupationMessage = error.message
                            territoryMessage?.text = "An diesem Standort nicht möglich"
                            updateTerritoryPanel()
                            return@work
                        }
                        throw error
                    }
                    territoryOccupation = null
                    territoryOccupationMessage = null
                    // A quote that arrives after the user has switched slots is discarded.
                    if (selectedTerritory != slot) return@work
                    val drive = quote.getLong("drive")
                    // Example: a price of 120 with 100 drive available adds "Dir fehlen 20
                    // Antrieb."
                    territoryMessage?.text = "Preis: $drive Antrieb · verfügbar: ${industry?.drive ?: 0L}" +
                        "\n1 Baudrohne arbeitet für dich und kehrt zurück." +
                        if ((industry?.drive ?: 0L) < drive) "\nDir fehlen ${drive - (industry?.drive ?: 0L)} Antrieb." else ""
                    territoryConfirmSlot = slot
                    // Reuses the quote payload (slot, position or simulation flag, target) with
                    // the quoted price added as `max_drive`, and that payload is what the
                    // confirming tap sends.
                    territoryQuote = payload.put("max_drive", drive)
                    territoryQuotedAt = SystemClock.elapsedRealtime()
                    updateTerritoryPanel()
                }
            }
            "blocked" -> {
                // Closes the territory panel before opening combat for this slot.
                territoryPanel?.close()
                openCombat(slot)
            }
        }
    }


    /*
     * Lets a player found a site and manage buildings on numbered slots, sending JSON POST requests to
     * the server through `mutate`. Founding by real position goes through `locate`, which first asks
     * for location permission and re-runs itself once a permission is granted. Building panels combine
     * the catalog's "buildings" definitions with the parsed `industry` state. Each building action
     * posts a change through `mutate`, redraws the slot's panel and shows feedback.
     */


    private fun locate(action: (Location) -> Unit) {
        val reader = PositionReader(this)
        if (!reader.permitted()) {
            // The retry calls `locate` again rather than `action`, so the permission check is
            // repeated before the position is read.
            afterLocationPermission = { locate(action) }
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        work {
            status.text = "Position wird ermittelt …"
            val location = readPosition()
            lastLocation = location
            // Posted, so it runs once this work has ended and may start its own.
            status.post { action(location) }
        }
    }

    private fun foundSite(demo: Boolean) {
        // A player gets only one site, and the simulated position is refused unless the parsed
        // state marks the account as demo.
        if (industry?.site != null) { status.text = "Du hast bereits einen Standort."; return }
        if (demo && industry?.demo != true) { status.text = "Simulation nur für Demokonten."; return }
        fun confirm(body: JSONObject, position: String) {
            val panel = GamePanel(this, "Standort dauerhaft gründen?")
            panel.text("$position\nDieser Standort erhält ein Eisenvorkommen und das einmalige Startpaket. Standortwechsel ist noch nicht möglich.")
            panel.button("Verbindlich gründen") { work { confirmFoundSite(body) } }
        }
        // A demo request sends `simulate_position` instead of coordinates, so no location
        // permission is needed.
        if (demo) confirm(JSONObject().put("simulate_position",true), "Simulierter Demo-Standort")
        else locate { location -> confirm(JSONObject().put("position", PositionReader.payload(location)), "${location.latitude}, ${location.longitude} · Genauigkeit ${location.accuracy.toInt()} m") }
    }

    private fun openSlot(slot: Int) = work {
        loadCatalog()
        showBuildingPanel(slot)
    }

    internal fun showBuildingPanel(slot: Int) {
        // Draws nothing if there is no site yet or the catalog has not been loaded.
        val site = industry?.site ?: return
        val definitions = catalog?.getJSONObject("buildings") ?: return
        val building = site.buildings.firstOrNull { it.slot == slot }
        val panel = GamePanel(this, if (building == null) "Bauplatz $slot" else "${buildingName(building.type)} · Stufe ${building.level}")
        if (building == null) {
            panel.text("Wähle dein Gebäude", 18)
            panel.text("In eigenen gesicherten Gebieten von überall bauen", 12, GameStyle.muted)
            // Slot 1 offers only a mine and slot 5 only a drone factory; the filter then drops
            // types that have reached their limits.
            val allowed = when (slot) { 1 -> listOf("mine"); 5 -> listOf("drone_factory"); else -> listOf("solar","steelworks","warehouse","weapons_factory") }.filter { type ->
                val count = site.buildings.count { it.type == type }
                // A warehouse is always allowed on slots 6 and up, and below 6 only if no
                // warehouse already sits below 6. Other types are capped below slot 6 at two solar
                // or one of anything else, and at 6 per type from slot 6 on.
                val placementAllowed = if (type == "warehouse") slot >= 6 || site.buildings.none { it.type == "warehouse" && it.slot < 6 } else count < if (slot < 6) if (type == "solar") 2 else 1 else 6
                // A second solar needs at least four buildings that are neither warehouses nor
                // weapons factories. For example, base, mine, drone_factory and one solar count as
                // 4, so a second solar is allowed.
                placementAllowed && if (type == "solar" && count == 1) site.buildings.count { it.type != "warehouse" && it.type != "weapons_factory" } >= 4 else true
            }
            if (allowed.isEmpty()) panel.text("Zuerst die Startkette fertigstellen.")
            allowed.forEach { type ->
                val definition = definitions.getJSONObject(type)
                val name = buildingName(type)
                // `catalog!!` cannot fail here, because `definitions` was read from it.
                BuildChoiceUi.add(panel, type, name, definition, catalog!!, site, industry?.drive ?: 0L) { panel.feedback.text = "Gebäude wird gebaut …"; build(site.id, slot, type) }
            }
        } else {
            val definition = definitions.getJSONObject(building.type)
            if (building.type == "drone_factory") DroneProductionUi.add(panel, site, building, catalog!!) { recipe ->
                work { produceRecipe(building, recipe, slot) }
            } else IndustryBuildingUi.add(panel, site, building, catalog!!)
            if (building.type == "weapons_factory") {
                // The research overview is tagged with its slot under `R.id.research_slot`, so
                // the view can be found again by tag.
                panel.body.tag = "researchOverview"
                panel.body.setTag(R.id.research_slot, slot)
            }
            if (building.type == "weapons_factory") PvpUi.research(panel, site) { kind ->
                work { startResearch(kind, slot) }
            }
            // The `upgrades` array is indexed by current level minus one, so level 1 pays entry 0
            // and level 2 pays entry 1. Level 3 is the top level.
            if (building.level < 3) { val cost = definition.getJSONArray("upgrades").getInt(building.level - 1); panel.button("Auf Stufe ${building.level + 1} ausbauen · $cost Stahl") { work { upgradeBuilding(building, slot) } } } else panel.text("Maximale Ausbaustufe erreicht.")
            // The base can be neither paused nor demolished.
            if (building.type != "base") {
                panel.button(if (building.enabled) "Pausieren" else "Aktivieren") { settings(building,false) }
                panel.button("Höchste Strompriorität") { settings(building,true) }
                panel.button("Gebäude abreißen") { val confirmation = GamePanel(this, "${buildingName(building.type)} abreißen?")
                    confirmation.text("Stufe ${building.level} wird entfernt. Der Bauplatz wird frei. Keine Erstattung von Bau- oder Ausbaukosten.")
                    if (building.type == "warehouse") confirmation.text("Die zusätzliche Lagerkapazität entfällt. Vorhandene Ressourcen bleiben erhalten.")
                    else confirmation.text("Produktion und Stromversorgung dieses Gebäudes enden. Gebiet, Drohnen und vorhandene Ressourcen bleiben erhalten.")
                    // Cancelling rebuilds the building panel without any server call.
                    confirmation.button("Abbrechen") { showBuildingPanel(slot) }
                    confirmation.button("Jetzt abreißen") { work { demolishBuilding(building, slot) } }
                    // Shown only while `pending()` returns non-null; it resends the pending request
                    // and redraws the slot.
                    if (pending() != null) confirmation.button("Ausstehende Anfrage wiederholen"){ work{ sendPendingAndRefresh(slot) } }
                }
            }
        }
        // Offered on every panel while `pending()` is non-null.
        if (pending() != null) panel.button("Ausstehende Anfrage wiederholen"){ work{ confirmPendingRequest(slot) } }
    }

    /**
     * Also updates any view tagged "gameActionFeedback" in the content tree; if there is no such
     * view, the safe call skips it.
     */
    internal fun gameFeedback(message: String) { status.text = message; findViewById<FrameLayout>(android.R.id.content).findViewWithTag<TextView>("gameActionFeedback")?.text = message }


    /*
     * Builds German detail text for building types and sends build and settings changes for a site.
     * Each change runs inside work, where mutate is called first, then the building panel is refreshed
     * and a confirmation is shown via gameFeedback.
     */

    /** Baut die Detailzeile für ein Gebäude. */
    private fun buildingDetails(type: String, level: Int, definition: JSONObject): String {
        // Multiplies each per-level amount by level and joins them. For example, input {"iron": 2}
        // at level 3 gives "6 Eisenerz", because any name other than "steel" is labelled Eisenerz.
        // A missing or empty object yields "—".
        fun quantities(key: String): String {
            val values = definition.optJSONObject(key) ?: return "—"
            return values.keys().asSequence()
                .joinToString { name -> "${values.getInt(name) * level} ${if (name == "steel") "Stahl" else "Eisenerz"}" }
                .ifEmpty { "—" }
        }
        return when (type) {
            "base" -> "Lager: ${definition.getInt("capacity") * level} je Ressource"
            "warehouse" -> "+${definition.getInt("capacity") * level} Lagerplatz je Ressource · Stufen 1–3 · kein Strombedarf"
            "drone_factory" -> "Je Minute und Stufe: 1 Drohne · 10 Leistung. " +
                "Baudrohne: 10 Stahl, Kampfdrohne: 15 Stahl. Produktion im Gebäudemenü wählen."
            "solar" -> "Erzeugung: ${definition.getInt("generation") * level} Leistung"
            else -> "Je Minute: ${quantities("input")} → ${quantities("output")} · " +
                "Strombedarf ${definition.getInt("power") * level}"
        }
    }

    /** Sendet den Baubefehl an den Server. */
    private fun build(site: Int, slot: Int, type: String) = work {
        mutate("sites/$site/buildings", JSONObject().put("slot", slot).put("building_type", type))
        showBuildingPanel(slot)
        gameFeedback("Gebäude vom Server bestätigt.")
    }

    /** Speichert den Ein/Aus-Schalter oder die Priorität eines Gebäudes. */
    private fun settings(building: BuildingState, prioritize: Boolean) {
        // If industry or its site is null, nothing is sent.
        industry?.site?.let { site ->
            val ordered = site.buildings.sortedBy(BuildingState::id).toMutableList()
            if (prioritize) {
                // The chosen building moves to the front: ids 3, 1, 2 with building 2 prioritized
                // become 2, 1, 3.
                ordered.removeAll { it.id == building.id }
                ordered.add(0, building)
            }
            val values = JSONArray()
            // Without prioritize, only the chosen building's enabled flag is flipped, and the full
            // list is sent.
            ordered.forEach { values.put(JSONObject().put("id", it.id).put("enabled", if (prioritize || it.id != building.id) it.enabled else !it.enabled)) }
            work {
                mutate("sites/${site.id}/settings", JSONObject().put("buildings", values))
                showBuildingPanel(building.slot)
                gameFeedback("Gebäudeeinstellung bestätigt.")
            }
        }
    }
}
