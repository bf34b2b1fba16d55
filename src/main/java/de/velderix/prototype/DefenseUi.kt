/*
 * Builds the garrison panel for one field from a JSON field record and the site's free fighters,
 * then hands the chosen garrison size to the `send` callback. The text field is the single point
 * every control writes to. The −/+ keys, the slider and the preset keys all set its text, and its
 * TextWatcher pushes a clamped copy of that number into the DefenseView preview and the slider.
 * Only the confirm button checks the raw text against 0..maximum before calling `send`. `field`
 * must hold an int "slot", since `getInt` throws a JSONException otherwise.
 */
package de.velderix.prototype

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import org.json.JSONObject

object DefenseUi {

    private fun dp(activity: Activity, value: Int) = GameStyle.dp(activity, value)

    fun prepare(activity: Activity, site: SiteState, field: JSONObject, send: (Int) -> Unit) {
        val slot = field.getInt("slot")
        val current = field.optInt("garrison")
        val region = field.optJSONObject("defense")
        // Upper bound for every control: free fighters plus the current garrison, capped by the
        // region limit. With 12 free, 5 stationed and max_garrison 10 the result is 10. A missing
        // key caps at 100 000, and a missing "defense" object caps at 1.
        val maximum = minOf(site.fighters.toInt() + current, region?.optInt("max_garrison", 100_000) ?: 1)
        // Missing region or key yields 0, which DefenseView draws as "?" and "STÄRKE WIRD
        // ABGEGLICHEN".
        val enemy = region?.optInt("enemy_strength") ?: 0
        val panel = GamePanel(activity, "${FieldLabels.id(slot)} / VERTEIDIGUNG", true, true)
        // `preview = true` switches the left badge label to VORSCHAU. It is set before the first
        // draw because that setter does not invalidate.
        val visual = DefenseView(activity).apply { defenders = current; this.enemy = enemy; preview = true }
        panel.body.addView(visual, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 230)).apply {
            topMargin = dp(activity, 8); bottomMargin = dp(activity, 8)
        })
        panel.text("STATIONIERT $current   ·   FREI ${site.fighters}", 12, GameStyle.muted).apply {
            typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER
        }

        val count = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; setTextColor(GameStyle.text); setText(current.toString())
            contentDescription = "Gewünschte Garnisonsstärke"; textSize = 26f; typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER; setPadding(dp(activity, 6), 0, dp(activity, 6), 0)
            isSingleLine = true
            background = GradientDrawable().apply { setColor(0xFF0A1720.toInt()); setStroke(dp(activity, 1), 0xFF31545E.toInt()) }
        }
        panel.body.addView(LinearLayout(activity).apply {
            addView(key(activity, "−", "Eine Drohne weniger") {
                // Unparsable or empty text counts as 0, so "" becomes -1 and is clamped back to 0.
                val value = (count.text.toString().toIntOrNull() ?: 0) - 1
                count.setText(value.coerceIn(0, maximum).toString())
            }, LinearLayout.LayoutParams(dp(activity, 52), dp(activity, 52)))
            addView(count, LinearLayout.LayoutParams(0, dp(activity, 52), 1f).apply {
                leftMargin = dp(activity, 8); rightMargin = dp(activity, 8)
            })
            addView(key(activity, "+", "Eine Drohne mehr") {
                // Clamps before incrementing, so out-of-range text like "999" with maximum 10
                // becomes 11 and then 10.
                val value = (count.text.toString().toIntOrNull() ?: 0).coerceIn(0, maximum) + 1
                count.setText(value.coerceAtMost(maximum).toString())
            }, LinearLayout.LayoutParams(dp(activity, 52), dp(activity, 52)))
        })
        val slider = SeekBar(activity).apply {
            // Clamped because `current` can exceed `maximum`, for example when the region limit
            // was lowered below the stationed garrison.
            max = maximum; progress = current.coerceAtMost(maximum)
            contentDescription = "Garnisonsstärke wählen"
            progressTintList = ColorStateList.valueOf(GameStyle.cyan)
            thumbTintList = ColorStateList.valueOf(GameStyle.cyan)
        }
        panel.body.addView(slider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)))
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                // Only user drags write the field. The watcher's own `slider.progress` assignment
                // arrives with fromUser false, so the two listeners don't feed each other
                // endlessly.
                if (fromUser) count.setText(value.toString())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        count.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, added: Int) {
                val value = s.toString().toIntOrNull()
                // The error is cleared only for a valid number. Out-of-range text keeps its error
                // but still drives the preview.
                if (value != null && value in 0..maximum) count.error = null
                // Invalid text still updates the preview with a clamped value, e.g. "25" with
                // maximum 20 shows 20 and "abc" shows 0. The field text itself is left as typed.
                visual.defenders = (value ?: 0).coerceIn(0, maximum)
                slider.progress = visual.defenders
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        panel.body.addView(LinearLayout(activity).apply {
            // Integer division: a maximum of 7 makes the 50% preset 3.
            listOf("0" to 0, "50%" to maximum / 2, "Alle" to maximum).forEach { (label, value) ->
                addView(key(activity, label) { count.setText(value.toString()) },
                    LinearLayout.LayoutParams(0, dp(activity, 48), 1f).apply {
                        leftMargin = dp(activity, 3); rightMargin = dp(activity, 3)
                    })
            }
        })
        // Shows the per-wave loss value with a leading minus, or a loading note while the region
        // object is absent.
        panel.text(region?.let { "ABWEHR: −${it.optInt("win_losses")} / WELLE" } ?: "Abwehrwerte werden geladen", 13, GameStyle.gold)
            .apply { typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER }
        panel.text("Niederlage: Garnison verloren, Feld blockiert.", 12, GameStyle.muted).apply {
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(activity, 4))
        }
        // The future enemy strength line appears only when the region flags an active transition.
        region?.takeIf { it.optBoolean("transition_active") }?.let {
            panel.text("Nach Übergangsfrist: ${it.optInt("future_enemy_strength")} NPC-Drohnen pro Welle.",
                12, GameStyle.gold)
        }
        panel.button("Garnison übernehmen") {
            // Re-parses the text rather than trusting the clamped preview, so out-of-range input
            // is rejected here and never sent.
            val value = count.text.toString().toIntOrNull()
            if (value == null || value !in 0..maximum) {
                count.error = "Bitte 0 bis $maximum wählen"
            } else {
                // Only the feedback text changes here. Any result or refresh is left to whoever
                // supplied `send`.
                panel.feedback.text = "Garnison wird abgeglichen …"
                send(value)
            }
        }
    }

    /**
     * Shared styling for the −/+ and preset keys. The accessibility description falls back to the
     * visible label.
     */
    private fun key(activity: Activity, label: String, description: String = label, action: () -> Unit): Button {
        return Button(activity).apply {
            text = label; contentDescription = description
            isAllCaps = false; textSize = 17f; setTextColor(GameStyle.cyan); typeface = Typeface.MONOSPACE
            background = GameStyle.button(activity); setOnClickListener { action() }
        }
    }
}
