/*
 * Asks a new SamsungStepReader for step access and shows whether it was granted; a refusal only
 * changes the status text.
 */
package de.velderix.prototype

internal suspend fun MainActivity.requestSamsungAccess() {
    val granted = SamsungStepReader(this).requestAccess(this)
    status.text = if (granted) {
        "Samsung-Schrittzugriff erteilt. Samsung als Schrittquelle auswählen und synchronisieren."
    } else {
        "Kein Samsung-Schrittzugriff erteilt. Du kannst ihn später erneut freigeben."
    }
}
