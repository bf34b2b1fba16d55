/*
 * Builds slot labels by subtracting five from the slot and zero-padding the result, so slot 12
 * becomes F-007.
 */
package de.velderix.prototype

/** Anzeigebezeichnung eines Feldplatzes. */
object FieldLabels {
    fun id(slot: Int): String = "F-${(slot - 5).toString().padStart(3, '0')}"
}
