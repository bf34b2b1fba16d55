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
package de.velderix.prototype

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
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
import androidx.health.connect.client.HealthConnectClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Checked by most tap handlers built in onCreate, so no new action starts while this flag is
     * set.
     */
    private var busy = false
    private var state: JSONObject? = null
    /**
     * Current site data; onBuildingSlot and onFortify read its territories and buildings, and a
     * null value makes both handlers fall through or do nothing.
     */
    private var industry: IndustryState? = null
    private lateinit var status: TextView
    private lateinit var driveValue: TextView
    private lateinit var steelValue: TextView
    private lateinit var combatBadge: TextView
    private lateinit var summary: TextView
    private lateinit var stepAutoStatus: TextView
    private lateinit var journal: TextView
    private lateinit var droniBadge: Button
    /**
     * Assigned in onCreate to a lambda that picks the system or production panel from the action's
     * menu and opens the detail sheet on it.
     */
    private var droniNavigate: ((DroniGuide.Action) -> Unit)? = null
    private lateinit var world: HomeView
    private lateinit var url: EditText
    private lateinit var token: EditText
    /**
     * The Health Connect permission set that permissionLauncher requests when the SDK reports it
     * is available.
     */
    private val permissions: Set<String>
    private val mapLauncher: ActivityResultLauncher<Intent>
    private val permissionLauncher: ActivityResultLauncher<Set<String>>
    private lateinit var productionBadge: TextView
    private lateinit var industrySummary: TextView
    private lateinit var buildingList: LinearLayout
    /**
     * Set when management opens for a slot, and reset to null whenever GamePanel.closeCurrent
     * closes a panel, by back press or by showBuildings.
     */
    private var selectedTerritory: Int? = null
    /**
     * Set by the fortify handler just before performTerritoryAction runs.
     */
    private var territoryConfirmSlot: Int? = null
    /**
     * Cleared together with selectedTerritory whenever the current panel is closed.
     */
    private var territoryPanel: GamePanel? = null
    /**
     * Closes any open panel, clears the territory selection, hides the sheet and switches the
     * world into its detail view for the slot; ignored while busy.
     */
    private var showBuildings: ((Int) -> Unit)? = null
    /**
     * Selects the slot as the current territory and opens the production menu in the sheet;
     * ignored while busy.
     */
    private var openManagement: ((Int) -> Unit)? = null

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
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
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
        layout.addView(resources, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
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
        layout.addView(terrain, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        world = HomeView(this)
        // Both world callbacks ignore taps while busy. onSlot is reassigned further down once the
        // sheet exists.
        world.onFreeSite = { lat, lon ->
            if (!busy) openFreeSite(lat, lon)
        }
        world.onSlot = { slot ->
            if (!busy) openSlot(slot)
        }
        terrain.addView(world, FrameLayout.LayoutParams(-1, -1).apply { topMargin = dp(24) })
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
                world.terrain = withContext(Dispatchers.IO) { loadTerrain() }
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
                "Liest Schritte direkt aus Samsung Health. Zuerst die Watch mit Samsung Health auf dem Smartphone synchronisieren und den Lesezugriff freigeben."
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
                        "Liest Schritte direkt aus Samsung Health. Zuerst die Watch mit Samsung Health auf dem Smartphone synchronisieren und den Lesezugriff freigeben."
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
        button(section, "Bestand aktualisieren") { work { refreshStock() } }
        button(section, "Ausstehende Anfrage wiederholen") { work { retryPending() } }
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
        layout.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        section = systemBody

        button(section, "Droni · Anfängerhilfe") {
            // Clears the stored hidden flag before rendering, so the guide reappears even after
            // the player dismissed it.
            prefs.edit().putBoolean(droniKey("hidden"), false).apply()
            renderDroni()
            showDroni()
        }
        eyebrow(section, "SCHRITTZUGRIFF")
        button(section, "Samsung Health freigeben") { work { authorizeSamsungHealth() } }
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
            runCatching { startActivity(Intent(HealthConnectClient.getHealthConnectSettingsAction())) }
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
            button(section, "Demo-Konto anlegen") { work { createDemoAccount() } }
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
        root.addView(world, 0, FrameLayout.LayoutParams(-1, -1))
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
        root.addView(hud, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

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
        detailSheet.addView(detailHeader, LinearLayout.LayoutParams(-1, dp(48)))

        // Zero height with weight 1 lets the scroll view take whatever space the header leaves in
        // the sheet.
        detailSheet.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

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
        footer.addView(droniBadge, LinearLayout.LayoutParams(-1, -2))
        // Renders the badge right after creation, using the stored guide preferences.
        renderDroni()
        val navigation = LinearLayout(this)
        footer.addView(navigation)

        // The initial 420dp height and 140dp bottom margin only hold until the root layout
        // listener measures the HUD and footer.
        root.addView(detailSheet, FrameLayout.LayoutParams(-1, dp(420), Gravity.BOTTOM).apply { bottomMargin = dp(140) })
        root.addView(footer, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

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
            val panel = if (action.menu == HudMenu.SYSTEM) systemPanel else productionPanel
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
            setLastLocation(getStartupCache().position())
        }
        // runCatching keeps a malformed cached state from crashing startup. The live state from
        // the server replaces it later.
        getStartupCache().state()?.let { runCatching { render(it, false) } }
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


}
