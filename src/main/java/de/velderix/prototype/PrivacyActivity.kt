/*
 * Shows a fixed German notice on how step aggregates and position data are used. A single TextView
 * is set as the whole content view, and the activity itself reads and sends nothing.
 */
package de.velderix.prototype

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class PrivacyActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is created in code, so no layout resource is involved, and text size 18 is in
        // scaled pixels.
        setContentView(TextView(this).apply {
            textSize = 18f
            // setPadding takes raw pixels, so these margins look smaller on denser screens.
            setPadding(32, 64, 32, 32)
            // trimIndent strips the common leading indentation of the raw string so the paragraphs
            // start flush left. The blank lines in the literal stay as paragraph breaks.
            text = """
                Neorine · Datennutzung

                Du wählst die Schrittquelle im Spiel. Es gibt keinen automatischen Wechsel der Quelle.

                Mit deiner Freigabe lesen wir Schritt-Aggregate aus der gewählten Quelle (Health Connect oder Samsung Health) für heute und die letzten 29 UTC-Tage. Bei geöffneter App werden etwa alle zehn Minuten automatisch sowie auf Wunsch manuell Datum und Schrittzahl an den von dir eingerichteten Spielserver gesendet und dort mit deinem Spielerkonto gespeichert. Keine Rohdatensätze oder anderen Gesundheitsdaten werden gelesen.

                Standort: Mit deiner separaten Freigabe wird auf den geöffneten Karten etwa alle zehn Sekunden lokal die Position für die Erreichbarkeitsanzeige ermittelt. Beim Verlassen endet die Ortung. Für Gründung, Befestigung und Neubau wird deine aktuelle genaue Position an den Spielserver übertragen. Der Standortanker wird dauerhaft gespeichert; eine Bewegungshistorie wird nicht angelegt. Keine Hintergrundortung. Ohne Standortfreigabe bleiben Verwaltung und Upgrades erreichbar.

                Zweck: Antrieb als Baupunkte gutschreiben und Bauen vor Ort ermöglichen. Zugriff ist freiwillig und in Health Connect beziehungsweise Samsung Health widerrufbar. Ohne Freigabe bleibt vorhandener Antrieb nutzbar. Kein Lesen im Hintergrund.

                Prototyp: Der Serverbetreiber muss vor öffentlicher Veröffentlichung Aufbewahrung, Löschung und eine vollständige Datenschutzerklärung bereitstellen.
            """.trimIndent()
        })
    }
}
