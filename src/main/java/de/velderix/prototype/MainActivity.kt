/*
 * Holds the screen state of a walking game: views, the loaded server state and catalog, industry
 * data, the territory selection and the tutorial guide Droni. Connection settings, tutorial flags
 * and the last position are stored in the "connection" shared preferences, which are read lazily
 * on first use. Result launchers handle map picks, location permission and Health Connect step
 * permission; the location callback runs any action queued in afterLocationPermission. setBusy and
 * the busy flag block actions, and the tutorial buttons check busy too.
 */
package de.velderix.prototype

import android.location.Location
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    internal lateinit var url: android.widget.EditText
    internal lateinit var token: android.widget.EditText
    internal lateinit var status: android.widget.TextView
    private lateinit var summary: android.widget.TextView
    private lateinit var steelValue: android.widget.TextView
    private lateinit var driveValue: android.widget.TextView
    private lateinit var combatBadge: android.widget.TextView
    private lateinit var productionBadge: android.widget.TextView
    private lateinit var industrySummary: android.widget.TextView
    private lateinit var stepAutoStatus: android.widget.TextView
    private lateinit var journal: android.widget.TextView
    internal lateinit var world: HomeView
    private lateinit var territoryPanel: GamePanel
    private lateinit var buildingList: android.widget.LinearLayout
    private lateinit var territoryAction: android.widget.Button
    private lateinit var territoryStateText: android.widget.TextView
    internal lateinit var territoryMessage: android.widget.TextView

    internal var polling = false
    private val actionButtons = mutableListOf<android.widget.Button>()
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
    private val startupCache by lazy { StartupCache(prefs) }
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
    private lateinit var droniBadge: android.widget.Button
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
        val button = droniBadge
        val step = droniStep()
        // The total of 7 steps is fixed in this label.
        button.text = "Droni · ${step.number}/7 · ${step.title}"
        val layer = findViewById<android.widget.FrameLayout>(android.R.id.content)
            .findViewWithTag<android.view.View>("droniTutorial")
        button.visibility = if (prefs.getBoolean(droniKey("hidden"), false)) View.GONE else View.VISIBLE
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
            android.widget.ImageView(this).apply {
                setImageResource(R.drawable.droni)
                contentDescription = "Droni, deine reparierte Begleitdrohne"
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            },
            android.widget.LinearLayout.LayoutParams(-1, GameStyle.dp(this, 144)),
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
            // Despite its name, level is the child index, and each row is enabled or disabled.
            for (level in 0 until buildingList.childCount) {
                buildingList.getChildAt(level).isEnabled = !value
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
}
