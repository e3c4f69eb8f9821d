package com.dordabex.letters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the app in its host, Robolectric, on a landscape phone-sized screen (the
 * qualifiers in robolectric.properties) and
 * writes what the screen shows to target/start.png. Run it with `mvn -Pstart test`; with
 * `-Dletters.tts.base=http://127.0.0.1:PORT` the app speaks through the speech-service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val activity = Host.launch().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is in ${file.absolutePath}; the speech service is ${TtsRequest.baseUrl()}")
    }
}
