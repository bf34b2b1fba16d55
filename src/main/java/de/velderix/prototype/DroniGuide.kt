/*
 * Picks the next tutorial step from a fixed order of progress checks. The first check that fails
 * decides the step, so later conditions matter only once all earlier ones hold. Each step carries
 * a stable id, a step number from 1 to 7, German text, an action that tells the caller which area
 * to open, and a button label.
 */
package de.velderix.prototype

/**
 * Kontextabhängiges Tutorial: bestimmt den nächsten Schritt aus dem Spielfortschritt.
 */
object DroniGuide {
    /**
     * SYSTEM and INDUSTRY name the screen the button leads to; DONE marks the final step.
     */
    enum class Action { SYSTEM, INDUSTRY, DONE }
    data class Step(
        val id: String, val number: Int, val title: String, val message: String,
        val action: Action, val button: String
    )

    /**
     * The checks run in order: connection, home site, solar, mine, steelworks, then movement
     * access. Example: connected with a site and buildings {solar, steelworks} returns the mine
     * step, because mine is checked before steelworks.
     */
    fun next(connected: Boolean, hasSite: Boolean, buildingTypes: Set<String>, movementRead: Boolean): Step = when {
        !connected -> Step("connection", 1, "Verbindung herstellen", "Ich bin Droni. Ein paar Bleche fehlen, aber meine Navigation funktioniert. Öffne System, trage deinen Spielserver und Spieler-Token ein und speichere die Verbindung. Ich warte auf den bestätigten Spielstand.", Action.SYSTEM, "System öffnen")
        !hasSite -> Step("home", 2, "Deine Heimat gründen", "Such dir draußen einen Ort für deine feste Heimat. Unter Gebiete kannst du den Standort gründen. Dafür braucht die App eine genaue, frische GPS-Messung. Die Gründung und das Startpaket bestätigt der Server.", Action.INDUSTRY, "Zur Standortgründung")
        "solar" !in buildingTypes -> Step("solar", 3, "Zuerst Strom", "Die Heimat steht. Als Nächstes brauchst du eine Solaranlage. Halte deine Heimat länger gedrückt, um ihre Gebäude anzusehen. Alternativ öffne Gebiete und tippe auf Gebäude ansehen. Wähle dort einen passenden freien Bauplatz. Nutzen und Kosten stehen direkt an der Baukarte. In deiner Heimat und auf gesicherten Außenfeldern kannst du von überall bauen.", Action.INDUSTRY, "Solaranlage planen")
        "mine" !in buildingTypes -> Step("mine", 4, "Eisenerz fördern", "Stromversorgung angelegt. Jetzt fehlt die Eisenmine auf dem Erz-Bauplatz. Öffne die Gebäudeansicht durch langes Drücken auf die Heimat oder über Gebiete → Gebäude ansehen und wähle den Erz-Bauplatz. Strommangel oder pausierte Gebäude können die Produktion stoppen; achte auf die angezeigten Zustände.", Action.INDUSTRY, "Eisenmine planen")
        "steelworks" !in buildingTypes -> Step("steel", 5, "Stahl herstellen", "Baue als Nächstes ein Stahlwerk auf einem passenden freien Bauplatz. Es verarbeitet Eisenerz mit Strom zu Stahl. Der Server rechnet in Minutentakten ab, auch während du offline bist. Bestände erscheinen erst nach Bestätigung.", Action.INDUSTRY, "Stahlwerk planen")
        /**
         * Reached only when all three building types exist; the else branch then needs
         * movementRead as well.
         */
        !movementRead -> Step("movement", 6, "Schritte liefern Antrieb", "Die Gebäude deiner Startkette sind angelegt. Kontrolliere unter Gebiete, ob sie aktiv sind und genug Strom haben. Unter System findest du den Bereich Bewegung, wählst deine Schrittquelle und erteilst den Lesezugriff. Mit Freigabe werden Schritte bei geöffneter App ungefähr alle zehn Minuten abgeglichen. Keine Hintergrund-Synchronisierung. Die Freigabe bleibt freiwillig.", Action.SYSTEM, "System öffnen")
        else -> Step("done", 7, "Bereit für den Ausbau", "Du kennst die Grundlagen. Gebäude verwaltest und verbesserst du auch aus der Ferne. Halte deine Heimat oder ein eigenes Außenfeld länger gedrückt, um die Gebäudeansicht zu öffnen. Alternativ tippe im Gebietspanel auf Gebäude ansehen. Später erschließen Baudrohnen weitere Gebiete; Kampfdrohnen sichern sie. Kosten und Freigaben werden bei jeder Aktion geprüft. Du findest mich jederzeit unter System.", Action.DONE, "Tutorial abschließen")
    }
}
