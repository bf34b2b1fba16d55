/*
 * An activity that runs one user action at a time, sends queued server requests under a shared
 * lock and shows the returned game state in text views. work() blocks further presses and disables
 * the buttons, waits for any running poll to finish, runs the action and re-enables everything in
 * finally. mutate() and sendPending() hand the request to requests, render the reply, then fetch
 * and render a fresh "state". render() parses the JSON into state and industry and fills the
 * summary, the drive and steel figures and the booking journal.
 */
package de.velderix.prototype

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var status: TextView
    private lateinit var summary: TextView
    private var stepAutoStatus: TextView? = null
    private lateinit var driveValue: TextView
    private lateinit var steelValue: TextView
    private lateinit var journal: TextView
    private val actionButtons = mutableListOf<Button>()
    var state: JSONObject? = null
    var busy = false
    var polling = false
    private var workJob: Job? = null
    lateinit var industry: IndustryState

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

    private fun render(s: JSONObject, confirmed: Boolean = true) {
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
            val e = ledger.getJSONObject(it); "${e.getString("kind")} · ${e.getString("resource")} ${e.getLong("delta")}"
        }
    }
}
