package de.velderix.prototype

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command, not a test (surefire leaves it out unless -Dtest=Start names it): launches
 * MainActivity, then MapActivity, against the game server at the stored or default url and the Health Connect stand-in, and writes a
 * screenshot of each to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        val folder = File("target/screens").apply { mkdirs() }
        healthconnect.HealthConnectService.install()
        shoot(Robolectric.buildActivity(MainActivity::class.java).setup().get(), File(folder, "home.png"))
        shoot(Robolectric.buildActivity(MapActivity::class.java).setup().get(), File(folder, "map.png"))
        println("Screenshots: ${folder.absolutePath}")
    }

    private fun shoot(activity: Activity, file: File) {
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
