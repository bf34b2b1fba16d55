/*
 * Lists the selectable step sources, each with a stored wire value and a display title. fromStored
 * matches wireName exactly, so null, unknown or differently cased values yield HEALTH_CONNECT.
 */
package de.velderix.prototype

/**
 * Woher die Schritte kommen. [wireName] ist der gespeicherte Wert,
 * [title] der Anzeigename.
 */
enum class StepSource(val wireName: String, val title: String) {
    HEALTH_CONNECT("health_connect", "Health Connect (Google)"),

    SAMSUNG_HEALTH("samsung_health", "Samsung Health direkt");

    companion object {
        /** Unbekannte oder fehlende Werte fallen auf Health Connect zurück. */
        fun fromStored(value: String?): StepSource =
            entries.firstOrNull { it.wireName == value } ?: HEALTH_CONNECT
    }
}
