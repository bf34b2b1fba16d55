package de.velderix.prototype

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import healthconnect.HealthConnectService
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import de.velderix.prototype.GameHost.foundedDemo
import de.velderix.prototype.GameHost.idleUntil
import de.velderix.prototype.GameHost.serverState
import de.velderix.prototype.GameHost.shows
import de.velderix.prototype.GameHost.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.app.Activity
import android.os.Looper
import org.robolectric.Robolectric
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @After
    fun finishLastAction() = idleUntil("the last action") { GameHost.current?.busy != true }

    private fun territory(activity: MainActivity, slot: Int) = GameHost.field(serverState(activity), slot)

    @Test
    fun demoAccountFoundsSite() {
        val activity = foundedDemo()
        assertEquals(activity.industry!!.site!!.id, serverState(activity).getJSONObject("site").getInt("id"))
        assertTrue(shows(activity, "DEMO-MODUS"))
    }

    @Test
    fun cachedStateShowsAtStartAndSavedConnectionLoadsIt() {
        val token = GameHost.token(foundedDemo())
        val activity = GameHost.start(token)
        assertTrue(shows(activity, "Letzter Spielstand"))
        activity.token.setText(token)
        tap(activity, "Verbindung speichern")
        idleUntil("the live state") { shows(activity, "DEMO-MODUS") }
    }

    /** A founded demo site whose 500 simulated steps are credited as drive. */
    private fun withSteps(): MainActivity = foundedDemo().also { activity ->
        tap(activity, "DEMO: 500 Schritte simulieren")
        idleUntil("the credited steps") { activity.industry?.drive == 500L }
    }

    /** Field F-001 of a site with drive, quoted through the territory panel. */
    private fun quotedField(): MainActivity = withSteps().also { activity ->
        tap(activity, "Außenfeld F-001 · Unerschlossen · Garnison 0")
        tap(activity, "Gebiet erschließen")
        idleUntil("the quote") { GameHost.text(activity, "Baudrohne losschicken · 100 Antrieb") != null && !activity.busy }
    }

    @Test
    fun simulatedStepsPayForTheBoost() {
        val activity = withSteps()
        tap(activity, "Wirtschaftsboost · 200 Antrieb aus Schritten")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the boost") { activity.industry?.site?.boost?.optBoolean("active") == true }
        assertEquals(300L, serverState(activity).getLong("drive"))
    }

    @Test
    fun territoryIsQuotedThenClaimed() {
        val activity = quotedField()
        tap(activity, "Baudrohne losschicken · 100 Antrieb")
        idleUntil("the claim") { shows(activity, "Baudrohne unterwegs") }
        assertEquals("preparing", territory(activity, 6).getString("status"))
        assertEquals(400L, serverState(activity).getLong("drive"))
    }

    @Test
    fun quoteOlderThan45SecondsIsRequotedNotConfirmed() {
        val activity = quotedField()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        tap(activity, "Baudrohne losschicken · 100 Antrieb")
        idleUntil("the fresh quote") { !activity.busy && shows(activity, "Preis: 100 Antrieb") }
        assertEquals("unclaimed", territory(activity, 6).getString("status"))
        assertEquals(500L, serverState(activity).getLong("drive"))
    }

    @Test
    fun samsungStepsAreSyncedByHand() {
        val token = GameHost.newPlayer("health_connect")
        val counted = Instant.now().minusSeconds(600)
        com.samsung.android.sdk.health.data.HealthDataStore.steps[counted] = 1234L
        val activity = GameHost.start(token)
        tap(activity, "Samsung Health direkt")
        tap(activity, "Samsung Health freigeben")
        idleUntil("the access") { activity.status.text.startsWith("Samsung-Schrittzugriff erteilt") }
        tap(activity, "Schritte synchronisieren")
        idleUntil("the sync") { !activity.busy && activity.industry?.drive == 1234L }
        assertEquals(1234L, serverState(activity).getLong("drive"))
    }

    /** A player whose steps come from a health app, with only these steps recorded in Health Connect. */
    private fun healthConnectPlayerWith(steps: Long): String {
        HealthConnectService.steps.clear()
        HealthConnectService.steps[Instant.now().minusSeconds(600)] = steps
        return GameHost.newPlayer("health_connect")
    }

    @Test
    fun healthConnectStepsAreSyncedByHandAfterAccessIsAllowed() {
        val activity = GameHost.start(healthConnectPlayerWith(2345L))
        tap(activity, "Health Connect (Google)")
        tap(activity, "Schritte synchronisieren")
        idleUntil("the refusal") { !activity.busy && activity.status.text.startsWith("Schritt-Lesezugriff fehlt") }
        tap(activity, "Health Connect freigeben / einrichten")
        HealthConnectService.allowRequestedPermissions(activity)
        idleUntil("the access") { activity.status.text.startsWith("Zugriff erteilt") }
        tap(activity, "Schritte synchronisieren")
        idleUntil("the sync") { !activity.busy && activity.industry?.drive == 2345L }
        assertEquals(2345L, serverState(activity).getLong("drive"))
    }

    @Test
    fun stepsAreSyncedByThemselvesWhileTheAppRuns() {
        val token = healthConnectPlayerWith(3456L)
        HealthConnectService.grant(RuntimeEnvironment.getApplication(), "android.permission.health.READ_STEPS")
        val activity = GameHost.start(token)
        idleUntil("the automatic sync") { serverState(token).getLong("drive") == 3456L }
        idleUntil("its status") { shows(activity, "Schritte vom Server bestätigt.") }
    }

    @Test
    fun positionIsPolledWhileTheAppRuns() {
        val activity = foundedDemo()
        idleUntil("the polled position") { GameHost.atDemoPosition(activity); activity.world.position == 49.7760 to 9.9320 }
    }

    @Test
    fun requestThatFoundNoServerIsKeptAndResent() {
        val activity = foundedDemo()
        activity.world.onBuildingSlot!!(1)
        idleUntil("the slot panel") { GameHost.text(activity, "Eisenmine bauen") != null && !activity.busy }
        activity.prefs.edit().putString("url", "http://127.0.0.1:9").commit()
        tap(activity, "Eisenmine bauen")
        idleUntil("the kept request") { !activity.busy && activity.status.text.endsWith("Anfrage gespeichert; bitte wiederholen.") }
        activity.prefs.edit().putString("url", GameHost.url).commit()
        tap(activity, "Ausstehende Anfrage wiederholen")
        idleUntil("the resent request") { !activity.busy && activity.pending() == null }
        assertTrue(buildings(activity).any { it.getString("type") == "mine" })
    }

    private fun buildings(activity: MainActivity) =
        serverState(activity).getJSONObject("site").getJSONArray("buildings").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    @Test
    fun buildingIsBuiltUpgradedAndDemolishedFromItsSlot() {
        val activity = foundedDemo()
        tap(activity, "Gebäude ansehen")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.world.contentDescription.startsWith("Heimatgebiet"))
        activity.world.onBuildingSlot!!(1)
        tap(activity, "Eisenmine bauen")
        idleUntil("the mine") { !activity.busy && activity.industry!!.site!!.buildings.any { it.type == "mine" } }
        assertEquals(180L, serverState(activity).getJSONObject("site").getJSONObject("inventory").getLong("steel"))
        tap(activity, "Auf Stufe 2 ausbauen · 40 Stahl")
        idleUntil("the upgrade") { !activity.busy && shows(activity, "Ausbau abgeschlossen.") }
        assertEquals(2, buildings(activity).first { it.getString("type") == "mine" }.getInt("level"))
        tap(activity, "Gebäude abreißen")
        tap(activity, "Jetzt abreißen")
        idleUntil("the demolition") { !activity.busy && shows(activity, "Bauplatz ist frei") }
        assertTrue(buildings(activity).none { it.getString("type") == "mine" })
    }

    @Test
    fun buildingIsPausedThenPutFirstInPower() {
        val activity = foundedDemo()
        activity.world.onBuildingSlot!!(1)
        tap(activity, "Eisenmine bauen")
        tap(activity, "Pausieren")
        idleUntil("the pause") { !activity.busy && GameHost.text(activity, "Aktivieren") != null }
        assertEquals(false, buildings(activity).first { it.getString("type") == "mine" }.getBoolean("enabled"))
        tap(activity, "Höchste Strompriorität")
        idleUntil("the priority") { !activity.busy && activity.industry!!.site!!.buildings.first { it.type == "mine" }.priority == 0 }
        assertEquals(1, buildings(activity).first { it.getString("type") == "base" }.getInt("priority"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun factoriesTakeTheDroneRecipeAndStartResearch() {
        val activity = foundedDemo()
        activity.world.onBuildingSlot!!(5)
        tap(activity, "Drohnenfabrik bauen")
        idleUntil("the drone cards") { !activity.busy && GameHost.views(activity.window.decorView).any { it is DroneProductionCard } }
        val card = GameHost.views(activity.window.decorView).first { it is DroneProductionCard }
        card.isPressed = true
        val shot = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888).also { card.draw(Canvas(it)) }
        assertEquals("the shadow stays put under a pressed card", 0xFF050E15.toInt(), shot.getPixel(card.width - 1, GameStyle.dp(activity, 5)))
        card.isPressed = false
        card.performClick()
        idleUntil("the recipe") { !activity.busy && shows(activity, "Produktion vom Server bestätigt.") }
        assertEquals("construction_drone", buildings(activity).first { it.getString("type") == "drone_factory" }.getString("recipe"))
        activity.world.onBuildingSlot!!(2)
        tap(activity, "Waffenfabrik bauen")
        tap(activity, "Weiterforschen · 50 Stahl · 10 Min.")
        idleUntil("the research") { !activity.busy && shows(activity, "Forschung läuft · noch 10 Min.") }
        val site = serverState(activity).getJSONObject("site")
        assertTrue(site.getJSONObject("research").getJSONObject("armor").has("remaining_seconds"))
        assertEquals(60L, site.getJSONObject("inventory").getLong("steel"))
    }

    @Test
    fun activeFieldGetsAGarrisonFromTheHq() {
        val activity = quotedField()
        tap(activity, "Baudrohne losschicken · 100 Antrieb")
        idleUntil("the active field") { territory(activity, 6).getString("status") == "active" }
        tap(activity, "Bestand aktualisieren")
        idleUntil("the refresh") { !activity.busy && activity.industry!!.site!!.territories.any { it.getString("status") == "active" } }
        tap(activity, "EINSATZ-HQ · 0 laufend")
        tap(activity, "F-001 · Verteidigung 0")
        tap(activity, "Alle")
        tap(activity, "Garnison übernehmen")
        idleUntil("the garrison") { !activity.busy && territory(activity, 6).getInt("garrison") == 10 }
        assertEquals(0L, serverState(activity).getJSONObject("site").getJSONObject("inventory").getLong("combat_drone"))
    }

    @Test
    fun nearbyFieldOfAnotherPlayerIsAttackedAtThePosition() {
        val neighbour = GameHost.neighbourWithActiveField()
        val activity = foundedDemo()
        GameHost.atDemoPosition(activity)
        tap(activity, "EINSATZ-HQ · 0 laufend")
        tap(activity, "PvP · Angriffe & Rückeroberung")
        tap(activity, "Fremde Außenfelder in der Nähe")
        // The device keeps reporting fixes, as the position poller may be waiting for a live one.
        idleUntil("the targets") { GameHost.atDemoPosition(activity); !activity.busy && shows(activity, " Verteidiger") }
        GameHost.views(activity.window.decorView).filterIsInstance<TextView>()
            .last { it.text.startsWith("Spieler ${serverState(neighbour).getJSONObject("site").getInt("id")} · ") }.performClick()
        tap(activity, "Drohnen entsenden")
        idleUntil("the attack") { GameHost.atDemoPosition(activity); !activity.busy && shows(activity, "ANGRIFF · Einsatz") }
        val defended = serverState(neighbour).getJSONObject("site").getJSONObject("pvp").getJSONArray("missions").getJSONObject(0)
        assertEquals(10, defended.getInt("attackers"))
    }

    @Test
    fun attackedFieldIsReinforcedFromAfar() {
        val neighbour = GameHost.neighbourWithActiveField()
        val field = GameHost.field(serverState(neighbour), 6).getInt("id")
        val attacker = Api(GameHost.url, GameHost.newPlayer("demo"))
        runBlocking {
            attacker.request("sites", JSONObject().put("simulate_position", true))
            attacker.request("pvp_attack", JSONObject().put("territory_id", field).put("troops", 4))
        }
        val activity = GameHost.start(neighbour)
        tap(activity, "Bestand aktualisieren")
        tap(activity, "ANGRIFF AUF DEIN GEBIET · 1")
        tap(activity, "Aus der Ferne verstärken")
        tap(activity, "Drohnen entsenden")
        idleUntil("the reinforcement") { !activity.busy && shows(activity, "4 Angreifer · 10 Verteidiger") }
        assertEquals(0L, serverState(activity).getJSONObject("site").getJSONObject("inventory").getLong("combat_drone"))
    }

    @Test
    fun blockedFieldIsAttackedFromTheHq() {
        val activity = foundedDemo()
        tap(activity, "EINSATZ-HQ · 0 laufend")
        tap(activity, "Angreifen · F-005")
        tap(activity, "Drohnen entsenden")
        idleUntil("the mission") { !activity.busy && shows(activity, "EINSATZ-HQ · 1 laufend") }
        val mission = serverState(activity).getJSONObject("site").getJSONObject("combat").getJSONArray("missions").getJSONObject(0)
        assertEquals(10, mission.getInt("slot"))
        assertEquals(10, mission.getInt("troops"))
    }

    @Test
    fun freeSitePickedOnTheMapStartsAClaimThere() {
        val activity = foundedDemo()
        tap(activity, "Karte")
        val request = shadowOf(activity).nextStartedActivityForResult
        val map = Robolectric.buildActivity(MapActivity::class.java, request.intent).setup().get()
        GameHost.views(map.window.decorView).filterIsInstance<SurroundingsView>().single().onFreeSite!!(49.7405, 9.9601)
        assertTrue(map.isFinishing)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(map).resultIntent)
        idleUntil("the quote") { !activity.busy && GameHost.text(activity, "Baudrohne losschicken · 100 Antrieb") != null }
        assertTrue(territory(activity, 6).has("quote_expires_at"))
    }

    @Test
    fun privacyScreenOpensAndGoesBack() {
        val activity = GameHost.start()
        tap(activity, "Datennutzung")
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        @Suppress("DEPRECATION") privacy.onBackPressed()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun refusedBoostIsShownAndNotKeptPending() {
        val activity = foundedDemo()
        tap(activity, "Wirtschaftsboost · 200 Antrieb aus Schritten")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the refusal") { activity.status.text.startsWith("Nicht genug Antrieb.") }
        assertNull(activity.pending())
        assertEquals(false, serverState(activity).getJSONObject("site").getJSONObject("boost").getBoolean("active"))
    }

    @Test
    fun emptyServerUrlOrTokenIsRefusedOnScreen() {
        val activity = GameHost.start()
        activity.url.setText("")
        tap(activity, "Demo-Konto anlegen")
        idleUntil("the error") { !activity.busy && activity.status.text.contains("no protocol") }
        assertTrue(GameHost.token(activity).isEmpty())
        activity.url.setText(GameHost.url)
        tap(activity, "Verbindung speichern")
        idleUntil("the refusal") { !activity.busy && activity.status.text == "Unbekanntes Spielerkonto." }
    }

    @Test
    fun siteIsFoundedAtTheDevicePosition() {
        val activity = GameHost.start(GameHost.newPlayer("health_connect"))
        GameHost.atDemoPosition(activity)
        tap(activity, "Standort hier gründen")
        idleUntil("the confirmation") { GameHost.atDemoPosition(activity); GameHost.text(activity, "Verbindlich gründen") != null }
        tap(activity, "Verbindlich gründen")
        idleUntil("the site") { !activity.busy && activity.industry?.site != null }
        assertEquals(49.7760, serverState(activity).getJSONObject("site").getDouble("latitude"), 1e-6)
    }
}
