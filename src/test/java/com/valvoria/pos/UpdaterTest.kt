/*
 * Runs MainActivity's update check against a JDK HttpServer on a loopback port that serves
 * whatever bytes the test puts in files. It checks the web bundle's download, its use from the
 * next start, its reset, and its rejection for another app version or a failed file. It also
 * checks the offer, download and install of a new APK. The check runs off the main thread, so most
 * steps wait with App.await for a PosLog line, a dialog, a toast or a started activity.
 */
package com.valvoria.pos

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** The update check at start against the stand-in update server on a loopback port. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val files = HashMap<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port; base reads the chosen port each time it is used.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Resolved against the test run's working directory; serve() reads the default manifest and
     * page from it.
     */
    private val stub = File("stubs/update-server")

    @Before
    fun serve() {
        // Answers any path: a known one with 200 and its bytes, anything else with 404, where
        // length -1 means no body.
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        files["/update.json"] = File(stub, "update.json").readBytes()
        files["/web/index.html"] = File(stub, "web/index.html").readBytes()
    }

    @After
    fun stop() = server.stop(0)

    private fun log() = PosLog.read(App.context)

    /** Starts the app and waits for it to download the stand-in's bundle; the screen stays open. */
    private fun downloadStandInBundle(): ActivityController<MainActivity> =
        App.start(base).also { App.await("web bundle 2") { log().contains("โหลดหน้าตาเวอร์ชัน 2 แล้ว") } }

    private fun page(app: ActivityController<MainActivity>) = App.page(app).data.reader().readText()

    /**
     * The first start downloads bundle 2, but its open screen keeps the app's page and version 0.
     * Only the next start serves the downloaded index.html and reports 2. resetWebBundle then
     * removes the directory and returns the version to 0.
     */
    @Test
    fun webBundleIsDownloadedThenServedFromTheNextStartUntilReset() {
        val open = downloadStandInBundle()
        // The open screen keeps its page and version until the next start.
        assertFalse(page(open).contains("web bundle 2"))
        assertEquals("0", App.bridge(open).webBundleVersion())
        open.destroy()
        val next = App.start(base)
        assertArrayEquals(files["/web/index.html"], File(Updater.webDir(App.context), "index.html").readBytes())
        assertTrue(page(next).contains("web bundle 2"))
        val bridge = App.bridge(next)
        assertEquals("2", bridge.webBundleVersion())
        bridge.resetWebBundle()
        assertFalse(Updater.webDir(App.context).exists())
        assertEquals("0", bridge.webBundleVersion())
    }

    /**
     * forApp 5 differs from this app's version code 4, so bundle 3 is skipped and the version
     * stays 0. Next, a bundle marked webForApp 3 is left behind, and the following start deletes
     * it before loading; that start's check goes to the closed default port.
     */
    @Test
    fun bundleForAnotherAppVersionIsSkippedOrDroppedAtStart() {
        files["/update.json"] = """{"webVersion": 3, "forApp": 5, "files": ["index.html"]}""".toByteArray()
        App.start(base)
        App.await("the skip") { log().contains("มีหน้าตาชุดใหม่แต่ทำไว้สำหรับแอปรุ่น 5") }
        assertEquals(0L, Updater.webVersion(App.context))

        // A bundle left by an earlier app version goes before the page loads.
        File(Updater.webDir(App.context), "index.html").apply { parentFile!!.mkdirs() }.writeText("old")
        App.context.getSharedPreferences("pos_update", Context.MODE_PRIVATE).edit().putInt("webForApp", 3).commit()
        App.start()
        assertFalse(Updater.webDir(App.context).exists())
        assertTrue(log().contains("ลงแอปเวอร์ชันใหม่"))
    }

    /**
     * After bundle 2, the manifest lists app.js, which the server answers with 404. The download
     * is expected to stop there, leaving version 2 and its index.html, so the partial bundle 3 is
     * never used.
     */
    @Test
    fun bundleWithAFileThatFailsLeavesTheOldBundleInUse() {
        downloadStandInBundle().destroy()
        files["/update.json"] = """{"webVersion": 3, "forApp": 4, "files": ["index.html", "app.js"]}""".toByteArray()
        files["/web/index.html"] = "bundle 3".toByteArray()
        App.start(base)
        App.await("the failed download") { log().contains("โหลดหน้าตาชุดใหม่ไม่ครบ (ค้างที่ app.js)") }
        assertEquals(2L, Updater.webVersion(App.context))
        assertTrue(File(Updater.webDir(App.context), "index.html").readText().contains("web bundle 2"))
    }

    @Test
    fun newApkIsOfferedThenDownloadedAndInstalledWithPermission() {
        files["/update.json"] = """{"app": {"versionCode": 5, "versionName": "1.4", "apk": "$base/app.apk"}}""".toByteArray()
        files["/app.apk"] = byteArrayOf(0x50, 0x4B, 3, 4)
        val activity = shadowOf(App.start(base).get())
        // Idling the main looper on each poll runs what the background check posted, such as the
        // dialog.
        App.await("the offer") { shadowOf(Looper.getMainLooper()).idle(); ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("มีแอปเวอร์ชันใหม่ 1.4", shadowOf(dialog).title)

        // Without install permission, the first click opens the unknown-sources settings for this
        // package. Once permission is granted, the same button downloads the APK into the cache
        // and opens it through a content URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.valvoria.pos", settings.dataString)

        shadowOf(App.context.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        App.await("the installer") { shadowOf(Looper.getMainLooper()).idle(); install = activity.nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content://com.valvoria.pos.updates/updates/update.apk", install!!.dataString)
        assertArrayEquals(files["/app.apk"], File(App.context.cacheDir, "update.apk").readBytes())

        // Writing the APK fails (a folder stands at its path): a toast says so and the app stays up.
        File(App.context.cacheDir, "update.apk").apply { delete(); mkdir() }
        // With a directory at update.apk the write fails, and a toast is expected while the app
        // stays up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        App.await("the failure toast") { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "ดาวน์โหลดไม่สำเร็จ" }
    }
}
