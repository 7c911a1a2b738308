/*
 * Renders the app's first screen once under a Compose rule that launches MainActivity itself, then
 * dumps it both as a semantics tree and as an image.
 */
package com.example.chatfam

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app with Robolectric as its host: `mvn -B test -Dtest=RunApp`. Prints what the screen
 * shows and writes a picture of the window to target/screen.png. robolectric.properties sets a
 * phone-sized window and native graphics.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Waits until Compose has no pending work, so the dump and picture show a settled screen.
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString())
        val window = app.activity.window.decorView
        // The bitmap matches the decor view's laid-out size in pixels, four bytes per pixel.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect; the target folder must already
        // exist, since opening the stream does not create it.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
