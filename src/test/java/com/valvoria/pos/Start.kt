package com.valvoria.pos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start command (see README): starts the real MainActivity and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The update check goes to the stand-in server on this machine (README), if it is running.
        val app = App.start("http://127.0.0.1:8000")
        // The page URL and the bridge show that onCreate got through its setup.
        println("loaded: ${shadowOf(App.web(app)).lastLoadedUrl}")
        println("IMin: ${App.bridge(app)}")
        println("hardwareStatus: ${App.bridge(app).hardwareStatus()}")
        // Destroying runs onDestroy, which disconnects the printer.
        app.destroy()
    }
}
