/*
 * Stand-in for the Samsung Health Data SDK's errors (see HealthDataService.kt): the three that
 * SamsungStepReader tells apart.
 */
package com.samsung.android.sdk.health.data.error

import android.app.Activity

open class HealthDataException(message: String) : Exception(message)

class AuthorizationException(message: String) : HealthDataException(message)

class ResolvablePlatformException(message: String, val hasResolution: Boolean) : HealthDataException(message) {
    fun resolve(activity: Activity) = Unit
}
