/*
 * Builds a modal overlay on the activity's content frame: a tinted full-screen FrameLayout holding
 * a bottom-anchored ScrollView, whose vertical body callers fill through text() and button(). A
 * new panel removes any earlier overlay with the same tag before adding its own. The init block
 * adds a header, then the feedback line, so caller content always follows both. The header is a
 * title row with a close button when immersive, or a title with a back link or button otherwise.
 * Both close() and closeCurrent() remove the overlay and walk the view tree so that map views
 * redraw.
 */
package de.velderix.prototype

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Shared modal shell for the game's derived detail and action surfaces. */
class GamePanel(private val activity: Activity, title: String,
                compact: Boolean = false, immersive: Boolean = false) {

    private val root = activity.findViewById<FrameLayout>(android.R.id.content)
    private val overlay = FrameLayout(activity).apply {
        tag = PanelTag
        setBackgroundColor(0x88071219.toInt())
        // Being clickable makes the overlay consume taps on the tinted area, so they don't reach
        // the views underneath.
        isClickable = true
    }
    /**
     * Every text() and button() call appends here in call order, so callers build the panel top to
     * bottom.
     */
    val body: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(14), dp(18), dp(18))
        background = GameStyle.panel(activity, accent = true)
    }

    /**
     * Assigned in init only after the header, so it sits between the header and all caller-added
     * content.
     */
    val feedback: TextView

    init {
        // Replaces a panel left open by any earlier GamePanel, so two overlays never stack through
        // this class.
        root.findViewWithTag<View>(PanelTag)?.let(root::removeView)
        val scroll = ScrollView(activity)
        scroll.addView(body)
        scroll.isFillViewport = false
        // The overlay has no measured size yet, so the first height comes from the display: a 2000
        // px display gives 1360 px, or 1600 px when immersive.
        overlay.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (activity.resources.displayMetrics.heightPixels * if (immersive) 0.80f else 0.68f).toInt(), Gravity.BOTTOM))
        // After layout, the height is recomputed from the overlay's real height, which can differ
        // from the display's. Setting layoutParams requests another layout, and the inequality
        // check stops that from repeating on every pass.
        overlay.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val target = (overlay.height * if (immersive) 0.80f else 0.68f).toInt()
            if (target > 0 && scroll.layoutParams.height != target) {
                val params = scroll.layoutParams
                params.height = target
                scroll.layoutParams = params
            }
        }
        if (immersive) {
            val header = LinearLayout(activity)
            header.gravity = Gravity.CENTER_VERTICAL
            val heading = TextView(activity)
            heading.text = title
            heading.textSize = 18f
            heading.gravity = Gravity.CENTER_VERTICAL
            heading.typeface = Typeface.DEFAULT_BOLD
            heading.setTextColor(GameStyle.text)
            header.addView(heading, LinearLayout.LayoutParams(0, dp(48), 1f))
            val close = Button(activity)
            close.text = "×"
            close.textSize = 24f
            close.contentDescription = "Zur Karte"
            close.setTextColor(GameStyle.cyan)
            close.background = GameStyle.button(activity)
            // The qualifier is required because the local Button named close shadows the panel's
            // close() method.
            close.setOnClickListener { this@GamePanel.close() }
            header.addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
            body.addView(header)
        } else {
            if (!compact) text("NEORINE  /  GEBIETSKONTROLLE", 12, GameStyle.cyan)
            text(title, 23)
            // The compact link gets a 48 dp minimum height so it remains a usable touch target
            // without a full button.
            if (compact) text("‹ Zur Karte", 14, GameStyle.cyan).apply {
                minHeight = dp(48); isClickable = true; setOnClickListener { close() }
            } else button("Zur Karte zurück") { close() }
        }
        // The polite live region lets accessibility services announce new feedback text. The tag
        // makes this view findable by findViewWithTag.
        feedback = text("", 14, GameStyle.gold).apply {
            tag = "gameActionFeedback"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        // Only in immersive mode is empty feedback hidden. Each text change toggles visibility, so
        // blank text takes no space. Elsewhere the empty line stays visible with its padding.
        if (immersive) {
            feedback.visibility = View.GONE
            feedback.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    feedback.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        // Added last, so it draws above the content frame's other children.
        root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun dp(value: Int) = GameStyle.dp(activity, value)

    fun close() {
        root.removeView(overlay)
        wakeMaps(root)
    }

    /**
     * Titles and other text of size 20 or more become bold: the title at 23 is bold, the default
     * 15 is not. The view is returned so callers can adjust it further.
     */
    fun text(value: String, size: Int = 15, color: Int = GameStyle.text) =
        TextView(activity).apply {
            text = value; textSize = size.toFloat(); setTextColor(color); setPadding(0, dp(8), 0, dp(8))
            if (size >= 20) typeface = Typeface.DEFAULT_BOLD
            body.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

    /**
     * A disabled button still draws through Bevel, which switches its border to the muted Border
     * color.
     */
    fun button(label: String, enabled: Boolean = true, action: () -> Unit) =
        Button(activity).apply {
            text = label; isAllCaps = false; isEnabled = enabled
            setTextColor(GameStyle.cyan)
            background = GameStyle.button(activity, primary = true)
            minHeight = dp(52)
            body.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
            setOnClickListener { action() }
        }

    companion object {
        private const val PanelTag = "gameDetailPanel"

        /**
         * Depth-first walk over the whole subtree, invalidating each HomeView or SurroundingsView
         * so it redraws once the overlay is gone.
         */
        private fun wakeMaps(view: View) {
            if (view is HomeView || view is SurroundingsView) view.invalidate()
            if (view is ViewGroup) for (i in 0 until view.childCount) wakeMaps(view.getChildAt(i))
        }

        /**
         * Returns false when no tagged panel is attached, and true after removing one.
         */
        fun closeCurrent(activity: Activity): Boolean {
            val root = activity.findViewById<FrameLayout>(android.R.id.content)
            val panel = root.findViewWithTag<View>(PanelTag) ?: return false
            root.removeView(panel)
            wakeMaps(root)
            return true
        }
    }
}
