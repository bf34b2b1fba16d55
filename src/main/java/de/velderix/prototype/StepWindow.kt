package de.velderix.prototype

import java.time.Instant
import java.time.LocalDate

/** Zeitfenster eines Tages für die Schrittabfrage. */
data class StepWindow(val day: LocalDate, val start: Instant, val end: Instant)
