package de.velderix.prototype

import de.velderix.prototype.GameHost.idleUntil
import de.velderix.prototype.GameHost.shows
import de.velderix.prototype.GameHost.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun demoAccountFoundsSiteAndSimulatesSteps() {
        val activity = GameHost.start()
        tap(activity, "Demo-Konto anlegen")
        idleUntil("the demo state") { shows(activity, "DEMO-MODUS") }
        val token = activity.prefs.getString("token", "")!!
        assertTrue(token.isNotEmpty())
        tap(activity, "DEMO: Standort gründen")
        tap(activity, "Verbindlich gründen")
        idleUntil("the founded site") { activity.industry?.site != null }
        assertEquals(activity.industry!!.site!!.id, runBlocking { GameHost.serverState(token) }.getJSONObject("site").getInt("id"))
    }
}
