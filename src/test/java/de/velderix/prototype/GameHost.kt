package de.velderix.prototype

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.BindException

/** Starts the stub game server once per JVM on the port that -Dneorine.test.port gives, and drives MainActivity. */
object GameHost {
    val url = "http://127.0.0.1:" + System.getProperty("neorine.test.port", "18027")

    private fun startServer() {
        System.setProperty("neorine.prepare.seconds", "3")
        try {
            Class.forName("GameServer").getMethod("start", Int::class.java).invoke(null, url.substringAfterLast(':').toInt())
        } catch (e: java.lang.reflect.InvocationTargetException) {
            if (e.targetException !is BindException) throw e
        }
    }

    /** The token of a new player, "demo" or "health_connect" (steps from a health app). */
    fun newPlayer(mode: String): String {
        startServer()
        return runBlocking { Api(url, "").request("dev/player", JSONObject().put("mode", mode)) }.getString("token")
    }

    /** A demo player made on the server alone, whose field F-001 (slot 6) near the demo position is active. */
    fun neighbourWithActiveField(): String = newPlayer("demo").also { token ->
        val api = Api(url, token)
        runBlocking {
            val site = api.request("sites", JSONObject().put("simulate_position", true)).getJSONObject("site").getInt("id")
            val today = JSONObject().put("day", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()).put("steps", 500)
            api.request("steps/sync", JSONObject().put("source", "health_connect").put("days", org.json.JSONArray().put(today)))
            api.request("sites/$site/territories/quote", JSONObject().put("slot", 6))
            api.request("sites/$site/territories", JSONObject().put("slot", 6))
        }
        idleUntil("the neighbour's field") { field(serverState(token), 6).getString("status") == "active" }
    }

    fun field(state: JSONObject, slot: Int): JSONObject = state.getJSONObject("site").getJSONArray("territories")
        .let { all -> (0 until all.length()).map { all.getJSONObject(it) }.first { it.getInt("slot") == slot } }

    /** Location access is granted and the device reports a fresh GPS fix at the demo site's position. */
    fun atDemoPosition(activity: Activity) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 49.7760; longitude = 9.9320; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(activity.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
    }

    fun start(token: String = ""): MainActivity {
        startServer()
        healthconnect.HealthConnectService.install()
        RuntimeEnvironment.getApplication().getSharedPreferences("connection", 0).edit()
            .putString("url", url).putString("token", token).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { current = it }
    }

    /** The last activity started; its action must end before the next test, as it may hold the request lock. */
    var current: MainActivity? = null

    fun idleUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            // Virtual time moves with real time, so delays in the app (such as waiting out a poll) end.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25))
            if (done()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what")
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun text(activity: Activity, label: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>().lastOrNull { it.text.toString() == label }

    fun tap(activity: Activity, label: String) {
        idleUntil("a control named $label") { text(activity, label)?.isEnabled == true }
        text(activity, label)!!.performClick()
    }

    fun shows(activity: Activity, part: String) =
        views(activity.window.decorView).filterIsInstance<TextView>().any { part in it.text.toString() }

    /** A demo account with a founded site, made through MainActivity's own buttons. */
    fun foundedDemo(): MainActivity {
        val activity = start()
        tap(activity, "Demo-Konto anlegen")
        idleUntil("the demo state") { shows(activity, "DEMO-MODUS") }
        tap(activity, "DEMO: Standort gründen")
        tap(activity, "Verbindlich gründen")
        idleUntil("the founded site") { activity.industry?.site != null && !activity.busy }
        return activity
    }

    fun token(activity: MainActivity) = activity.prefs.getString("token", "")!!

    fun serverState(activity: MainActivity) = serverState(token(activity))

    fun serverState(token: String): JSONObject = runBlocking { Api(url, token).request("state") }
}
