/*
 * Builds the activity's screen in code. Factory helpers create styled labels, panels, collapsible
 * menus, buttons, input fields and resource cells, and each one adds itself to the parent layout
 * it is given. A sheet holds a production panel and a system panel. showPanel shows the chosen
 * panel, hides the other, expands the panel's menu body through the menuBodies map that menu
 * fills, and scrolls the sheet back to the top. Slot taps and guide destinations all end in
 * showPanel or a territory. The busy flag blocks action buttons and slot opening, and onStop stops
 * the world view's hold and, while location is active, the work job.
 */
package de.velderix.prototype

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class MainActivity : ComponentActivity() {
    /**
     * Cancelled in onStop only while locationActive is true; otherwise it keeps running past
     * onStop.
     */
    private var workJob: Job? = null
    private var locationActive = false
    /**
     * Every button made by button() is appended here; menu header buttons are not.
     */
    private val actionButtons = mutableListOf<Button>()
    /**
     * While true, clicks on buttons from button() and calls to openSlotIfIdle do nothing; the
     * check happens at tap time, not at creation.
     */
    private var busy = false
    /**
     * openSlot reads the site's territories from here; while it is null, slots 6 and above open
     * nothing.
     */
    private var industry: IndustryState? = null
    /**
     * onStop calls cancelHold on it, so it must be assigned before the activity first stops, or an
     * UninitializedPropertyAccessException is thrown.
     */
    private lateinit var world: HomeView

    // --- Zentrale Elementfabriken für Beschriftungen, Tafeln, Menüs, Knöpfe und Felder. ---
    private fun dp(value: Int): Int = GameStyle.dp(this, value)
    /**
     * Adds the new TextView to the layout held in section.element and returns it, so callers such
     * as eyebrow can restyle it after it is already attached.
     */
    private fun label(
        section: Ref.ObjectRef<LinearLayout>,
        value: String,
        size: Float = 14f
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(GameStyle.Text)
        setPadding(0, dp(5), 0, dp(5))
        includeFontPadding = false
    }.also { section.element.addView(it) }

    private fun eyebrow(section: Ref.ObjectRef<LinearLayout>, value: String) =
        label(section, value, 10f).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = .13f
            setTextColor(GameStyle.Muted)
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
            setTextColor(GameStyle.Cyan)
            backgroundTintList = null
            background = GameStyle.button(this@MainActivity)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            minimumHeight = dp(56)
        }
        container.addView(header, LinearLayout.LayoutParams(-1, -2))
        container.addView(TextView(this).apply {
            text = subtitle
            textSize = 12f
            setTextColor(GameStyle.Muted)
            setPadding(dp(12), dp(8), dp(12), dp(8))
        })
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The body starts hidden unless expanded is set; showPanel can later force it visible from
        // outside.
        body.visibility = if (expanded) View.VISIBLE else View.GONE
        container.addView(body, LinearLayout.LayoutParams(-1, -2))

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
        section: Ref.ObjectRef<LinearLayout>,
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
            intArrayOf(GameStyle.Muted, if (green) GameStyle.Cyan else GameStyle.Text)
        ))
        minHeight = dp(50)
        minimumHeight = dp(50)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { if (!busy) click() }
        section.element.addView(
            this,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(9) }
        )
        actionButtons.add(this)
    }

    private fun field(section: Ref.ObjectRef<LinearLayout>, hint: String, value: String) =
        EditText(this).apply {
            this.hint = hint
            contentDescription = hint
            setText(value)
            textSize = 16f
            setTextColor(GameStyle.Text)
            setHintTextColor(GameStyle.Muted)
            setSingleLine(true)
            backgroundTintList = null
            background = GameStyle.panel(this@MainActivity)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minHeight = dp(48)
        }.also {
            section.element.addView(
                it,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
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
            LinearLayout.LayoutParams(0, -2, 1f).apply {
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
            setTextColor(GameStyle.Text)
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
        // Same call as showSystemPanel with the production panel as target; named arguments only
        // reorder the same parameters.
        showPanel(systemPanel = systemPanel, productionPanel = productionPanel, menuBodies = menuBodies, sheet = sheet, sheetScroll = sheetScroll,panel =  productionPanel)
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

}
