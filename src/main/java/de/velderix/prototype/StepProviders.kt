/*
 * Chooses the StepProvider for a StepSource and holds a German hint for the Samsung Health source.
 */
package de.velderix.prototype

import android.content.Context

object StepProviders {
    const val SAMSUNG_HINT = "Liest Schritte direkt aus Samsung Health. Zuerst die Watch mit Samsung Health auf dem Smartphone synchronisieren und den Lesezugriff freigeben."

    /**
     * Each call builds a new reader from the given context.
     */
    fun reader(context: Context, source: StepSource): StepProvider = when (source) {
        StepSource.HEALTH_CONNECT -> StepReader(context)
        StepSource.SAMSUNG_HEALTH -> SamsungStepReader(context)
    }
}
