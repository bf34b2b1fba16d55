/*
 * Splits the inclusive range from through "through" into one UTC calendar-day window per day. Each
 * window ends at the next midnight or at cutoff, whichever is earlier, and days starting at or
 * after cutoff are dropped.
 */
package de.velderix.prototype

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object UtcWindows {
    fun between(from: LocalDate, through: LocalDate, cutoff: Instant): List<StepWindow> =
        generateSequence(from) { it.plusDays(1) }
            .takeWhile { !it.isAfter(through) }
            .map { day ->
                StepWindow(
                    day,
                    day.atStartOfDay(ZoneOffset.UTC).toInstant(),
                    minOf(day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant(), cutoff)
                )
            }
            .filter { it.end > it.start }
            .toList()
}
