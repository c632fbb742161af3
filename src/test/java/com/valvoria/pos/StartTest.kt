/*
 * Checks that start registers the bridge as IMin and loads the asset URL. The WebView client then
 * answers that URL from the app's assets or, once a file is present, from the downloaded bundle
 * directory.
 */
package com.valvoria.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start registers the bridge and loads the page that its client serves. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRegistersTheBridgeAndServesThePageFromTheAppOrTheDownloadedBundle() {
        val app = App.start()
        val web = shadowOf(App.web(app))
        assertTrue(web.getJavascriptInterface("IMin") is IMinBridge)
        assertEquals("https://appassets.androidplatform.net/assets/index.html", web.lastLoadedUrl)
        assertEquals("text/html", App.page(app).mimeType)
        assertEquals(app.get().assets.open("index.html").reader().readText(), App.page(app).data.reader().readText())
        // A file written straight into webDir is served on the next request without a restart, so
        // the client looks there on every request before the app's assets.
        File(Updater.webDir(app.get()), "index.html").apply { parentFile!!.mkdirs() }.writeText("downloaded")
        assertEquals("downloaded", App.page(app).data.reader().readText())
        app.destroy()
    }
}
