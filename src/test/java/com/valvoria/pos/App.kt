package com.valvoria.pos

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: the app started as the launcher starts it, and the devices a terminal has. */
object App {
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** Starts MainActivity; its update check goes to [updateBase] (by default a closed loopback port). */
    fun start(updateBase: String = "http://127.0.0.1:9"): ActivityController<MainActivity> {
        // commit() writes at once, so onCreate already sees this base when setup() runs it.
        context.getSharedPreferences("pos_update", Context.MODE_PRIVATE).edit()
            .putString("updateBase", updateBase).commit()
        // setup() runs onCreate through onResume, so the page load and the update check have
        // started on return.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Starts the app and waits for its update check to fail, so the event log holds still. */
    fun startOffline(): ActivityController<MainActivity> =
        start().also { await("update check") { PosLog.read(context).contains("JSONException") } }

    /**
     * setContentView(web) makes the WebView the only child of the content view.
     */
    fun web(app: ActivityController<MainActivity>): WebView =
        app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun bridge(app: ActivityController<MainActivity>): IMinBridge =
        shadowOf(web(app)).getJavascriptInterface("IMin") as IMinBridge

    /**
     * An installed package lets the printer service connect, because its getPackageInfo lookup
     * succeeds.
     */
    fun install(packageName: String) =
        shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    /** A USB printer: one printer-class interface with a bulk OUT endpoint. */
    fun attachUsbPrinter(permitted: Boolean) {
        // Address 0x01 has bit 7 clear, which makes it an OUT endpoint.
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "config", 0, 0).apply { setInterfaces(arrayOf(intf)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x2013, 0, 0, 0, "maker", "printer", "1.0",
            arrayOf(config), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
        // permitted decides whether the app holds permission for this device.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
    }

    /** What the page's client answers for the page that the screen loaded. */
    fun page(app: ActivityController<MainActivity>): WebResourceResponse {
        val web = shadowOf(web(app))
        // Fails the test when the client answers null: a path outside /assets/, or no file found.
        return web.webViewClient.shouldInterceptRequest(web(app), request(web.lastLoadedUrl))!!
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun await(what: String, done: () -> Boolean) {
        // 200 tries at 50 ms each waits up to 10 s before failing.
        repeat(200) { if (done()) return; Thread.sleep(50) }
        fail("timed out waiting for $what")
    }
}
