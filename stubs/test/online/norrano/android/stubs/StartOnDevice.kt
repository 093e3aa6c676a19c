// The start: this plays the device. It starts the backend stand-in, launches MainActivity under
// Robolectric pointed at it, lets the screen settle past the device-info answer and prints what
// the screen shows. Where the machine can draw (graphics mode NATIVE, set by stubs/start.sh on
// x86_64) it saves target/screen.png. Not part of the test run: stubs/start.sh runs it.
package online.norrano.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import online.norrano.android.MainActivity
import online.norrano.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the main looper until the condition holds; the app's network answers come from other threads. */
fun untilMain(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.nanoTime() < deadline) { "timed out waiting on the main looper" }
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartOnDevice {
    @Test
    fun start() {
        val backend = BackendStandIn.shared
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btnWireguard)
        val spinner = activity.findViewById<Spinner>(R.id.spnCountry)
        untilMain { spinner.count > 1 || button.text == activity.getString(R.string.btnNoNetwork) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        fun line(id: Int) = activity.findViewById<TextView>(id).text
        println("backend stand-in: http://127.0.0.1:${backend.port}/")
        println("button: ${button.text} (${if (button.isEnabled) "enabled" else "disabled"})")
        println("version: ${line(R.id.tvVersion)}")
        println("from: ${line(R.id.tvFromLocation)}")
        println("error: ${line(R.id.tvError)}")
        println("locations: " + (0 until spinner.count).joinToString(" | ") { spinner.getItemAtPosition(it).toString() })
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screen.png")
        }
    }
}
