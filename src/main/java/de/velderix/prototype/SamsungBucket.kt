/*
 * Holds the step total counted between two instants.
 */
package de.velderix.prototype

import java.time.Instant

data class SamsungBucket(val start: Instant, val end: Instant, val steps: Long)
