/*
 * Sums step buckets into per-day totals for a fixed list of UTC day windows. `add` must receive
 * buckets in ascending, non-overlapping order. It checks each bucket, ignores buckets outside the
 * covered range, and requires every other bucket to sit wholly inside its own day's window. `days`
 * returns the totals in window order, and days without buckets stay at zero.
 */
package de.velderix.prototype

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class SamsungBuckets(private val windows: List<StepWindow>) {
    private val totals = windows.associateTo(linkedMapOf()) { it.day to 0L }
    private var previousEnd: Instant? = null
    fun add(bucket: SamsungBucket) {
        // Each bucket may start exactly where the previous one ended, but never earlier. The end
        // is recorded before the range check, so ignored buckets still count for the ordering
        // rule.
        require(bucket.end > bucket.start && bucket.steps >= 0) { "Samsung Health lieferte ein ungültiges Schrittintervall." }; require(previousEnd?.let { bucket.start >= it } != false) { "Samsung Health lieferte überlappende Schrittintervalle." }; previousEnd = bucket.end
        val first = windows.firstOrNull() ?: return
        // A bucket that only touches the range boundary is skipped, since both comparisons are
        // strict.
        val overlapsRange = bucket.end > first.start && bucket.start < windows.last().end
        if (!overlapsRange) return
        val day = bucket.start.atOffset(ZoneOffset.UTC).toLocalDate()
        // A bucket crossing UTC midnight fails here because its end exceeds its start day's window
        // end.
        val window = windows.firstOrNull { it.day == day }; require(window != null && bucket.start >= window.start && bucket.end <= window.end) { "Samsung-Zeitintervalle passen nicht zur UTC-Abrechnung. Bitte später erneut synchronisieren." }
        // addExact throws on Long overflow. Each day is capped at 100,000 steps in total.
        totals[day] = Math.addExact(totals.getValue(day), bucket.steps); require(totals.getValue(day) <= 100_000) { "Samsung-Schrittzahl überschreitet die Tagesgrenze." }
    }

    fun days(): Map<LocalDate, Long> = totals.toMap()
}
