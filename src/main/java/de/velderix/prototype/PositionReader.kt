/*
 * Obtains one accurate, recent device position for a suspending caller and turns it into a JSON
 * payload. read first checks fine-location permission and which of GPS and network are enabled,
 * then returns the most accurate cached fix that passes the shared acceptable test. Only when none
 * passes does it register one listener on every enabled provider and wait up to 25 seconds for the
 * first live fix that passes. payload is independent and only serialises a Location.
 */
package de.velderix.prototype

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class PositionReader(private val context: Context) {
    fun permitted(): Boolean = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission")
    suspend fun read(maxAgeMs: Long = 30_000): Location {
        check(permitted()) { "Bitte genauen Standort freigeben und erneut versuchen." }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter(manager::isProviderEnabled)
        check(providers.isNotEmpty()) { "Bitte die Standortdienste einschalten." }

        // Accurate to 50 m and not older than maxAgeMs (age measured in nanoseconds).
        fun acceptable(location: Location): Boolean {
            val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
            // With the default maxAgeMs of 30_000 the limit is 30_000_000_000 ns, or 30 s. A
            // negative age, meaning a fix stamped after now, is rejected too.
            return location.hasAccuracy() && location.accuracy <= 50f && age in 0..1_000_000 * maxAgeMs
        }
        providers.mapNotNull(manager::getLastKnownLocation)
            .filter(::acceptable)
            .minByOrNull { it.accuracy }
            ?.let { return it }

        // On timeout the block is cancelled, which removes the listener through
        // invokeOnCancellation, and fresh becomes null.
        val fresh = withTimeoutOrNull(25_000) {
            suspendCancellableCoroutine { cont ->
                lateinit var listener: LocationListener
                listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Several providers may report, and the isActive check lets only the first
                        // acceptable fix resume the continuation.
                        if (acceptable(location) && cont.isActive) {
                            manager.removeUpdates(this)
                            cont.resume(location)
                        }
                    }
                    @Deprecated("Legacy callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit
                }
                cont.invokeOnCancellation { manager.removeUpdates(listener) }
                try {
                    providers.forEach { provider ->
                        manager.requestLocationUpdates(provider, 1_000, 0f, listener, Looper.getMainLooper())
                    }
                } catch (error: Exception) {
                    manager.removeUpdates(listener)
                    if (cont.isActive) cont.resumeWithException(error)
                }
            }
        }
        return fresh ?: error("Keine genaue Position erhalten. Bitte draußen erneut orten.")
    }

    companion object {
        fun payload(location: Location): JSONObject = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("measured_at", location.time / 1_000)
    }
}
