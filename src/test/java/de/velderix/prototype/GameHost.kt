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
        try {
            Class.forName("GameServer").getMethod("start", Int::class.java).invoke(null, url.substringAfterLast(':').toInt())
        } catch (e: java.lang.reflect.InvocationTargetException) {
            if (e.targetException !is BindException) throw e
        }
    }

    /** The token of a new player whose steps come from a health app. */
    fun healthConnectPlayer(): String {
        startServer()
        return runBlocking { Api(url, "").request("dev/player", JSONObject().put("mode", "health_connect")) }.getString("token")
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

    fun serverState(activity: MainActivity) = runBlocking { serverState(token(activity)) }

    suspend fun serverState(token: String): JSONObject = Api(url, token).request("state")
}
