/*
 * Runs the app for a person to look at, not to assert. After startApp, the loop drives
 * Robolectric's main looper until the navigation controller shows a screen or ten seconds of
 * wall-clock time pass. The test then prints either the shown screen's fields or the error view's
 * text, and draws the decor view into a PNG.
 */
package com.gardafen.members.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the program: the backend stand-in on this machine, then MainActivity under Robolectric
 * against it. Prints the fields of the screen shown and writes a picture of it to
 * target/start-screen.png. Run with `mvn -q test -Dtest=StartProgram`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram : AppTestSupport() {

    @Test
    fun start() {
        startApp()
        println("Backend stand-in: $serverUrl")

        // Each pass moves the shadowed main looper 50 ms ahead in simulated time and sleeps 10 ms,
        // so work on other threads gets real time to finish.
        val end = System.currentTimeMillis() + 10_000
        while (activity.navigationController.visibleController == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // One more simulated second lets the shown screen settle before it is read and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val controller = activity.navigationController.visibleController
        if (controller == null) {
            val error = activity.findViewById<TextView>(R.id.gardafen_error_view)
            println("No screen shown. Error: ${error.text}")
        } else {
            val screen = controller.screenData
            println("Screen shown: ${screen.name} \"${screen.title ?: ""}\" (${controller.javaClass.simpleName})")
            for (field in screen.fields + screen.footerFields) {
                // Prefers the text on the field's view, then a non-empty title, then the field's
                // text, and finally an empty string.
                val text = (field.view as? TextView)?.text
                    ?: field.title?.takeIf { it.isNotEmpty() } ?: field.text ?: ""
                println("  ${field.name} [${field.type}]: $text")
            }
        }

        val root = activity.window.decorView
        // Native graphics mode makes this drawing produce real pixels. The decor view needs a
        // non-zero size from layout, or createBitmap throws.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
