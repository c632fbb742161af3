/*
 * Calls the IMinBridge that MainActivity registers as IMin the way the page does, then checks its
 * answers, the printer classes' logcat, USB bytes, toasts and the event log.
 * RecordingUsbConnection captures or fails every bulk transfer, and AskingUsbManager captures
 * permission requests. Both keep their state in companions that reset() clears before each test.
 * Which printer path a test reaches follows from which packages App.install adds and whether
 * App.attachUsbPrinter attaches a permitted device.
 */
package com.valvoria.pos

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.net.Uri
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.ByteArrayOutputStream

/** The bridge taken from the started app and called as the page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.RecordingUsbConnection::class, BridgeTest.AskingUsbManager::class])
class BridgeTest {

    /** Keeps what is sent to the USB printer; [fail] makes every transfer fail. */
    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        /**
         * Returns -1 when fail is set; otherwise it appends the first length bytes of buffer to
         * sent and reports all of them written.
         */
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            if (fail) return -1
            sent.write(buffer, 0, length)
            return length
        }

        /**
         * Companion state lets tests read and set these without the shadow instance; reset()
         * clears it before each test.
         */
        companion object {
            val sent = ByteArrayOutputStream()
            var fail = false
        }
    }

    /** Keeps the last USB permission request instead of showing the system dialog. */
    @Implements(UsbManager::class)
    class AskingUsbManager : ShadowUsbManager() {
        @Implementation
        fun requestPermission(device: UsbDevice, pi: PendingIntent) { asked = pi }

        companion object {
            var asked: PendingIntent? = null
        }
    }

    @Before
    fun reset() {
        AskingUsbManager.asked = null
        RecordingUsbConnection.sent.reset()
        RecordingUsbConnection.fail = false
    }

    /**
     * Joins the messages logged under one tag, one per line; each printer class logs every call
     * under its own tag, which shows the path taken.
     */
    private fun logcat(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }

    /**
     * With both packages installed, output is expected under PrinterHelper and none under the
     * legacy tag. The slip's first two fields go through printTextBitmapWithAli with align 1, each
     * ending in a newline.
     */
    @Test
    fun receiptAndSlipGoToTheIMinServiceBeforeTheLegacyOne() {
        App.install("com.imin.printer")
        App.install("woyou.aidlservice.jiuiv5")
        val app = App.start()
        assertEquals("ok", App.bridge(app).printReceipt("Total 60.00"))
        assertEquals("ok", App.bridge(app).printSlip("42", "Somchai", "1 x Coffee"))
        val printed = logcat("PrinterHelper")
        assertTrue(printed.contains("printText Total 60.00"))
        assertTrue(printed.contains("printTextBitmapWithAli 1 42\n") && printed.contains("printTextBitmapWithAli 1 Somchai\n"))
        assertTrue(printed.contains("printText 1 x Coffee"))
        assertEquals("", logcat("IminPrintUtils"))
        app.destroy()
    }

    /**
     * With only the legacy package, its tag takes the prints and the drawer, and no toast appears.
     * Status still reports no-drawer and printer=legacy.
     */
    @Test
    fun legacyServiceTakesPrintingTheDrawerAndStatusWithoutTheIMinOne() {
        App.install("woyou.aidlservice.jiuiv5")
        val bridge = App.bridge(App.start())
        assertEquals("ok", bridge.printReceipt("Total 60.00"))
        assertEquals("ok", bridge.printSlip("42", "Somchai", "1 x Coffee"))
        val printed = logcat("IminPrintUtils")
        assertTrue(printed.contains("Total 60.00") && printed.contains("42") && printed.contains("1 x Coffee"))
        bridge.openCashDrawer("sale")
        assertTrue(logcat("IminPrintUtils").contains("openCashBox"))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertEquals("ready|no-drawer|printer=legacy", bridge.hardwareStatus())
        assertEquals("connecting", bridge.reconnectPrinter())
    }

    /**
     * NATIVE graphics mode gives the rendered text real pixels. Each print opens with an 8-byte
     * header whose 48 is bytes per dot row (48 × 8 = 384 dots) and ends with a fixed 7-byte tail.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiptAndSlipPrintAsRasterOnAPermittedUsbPrinter() {
        App.attachUsbPrinter(permitted = true)
        val bridge = App.bridge(App.start())
        for (print in listOf({ bridge.printReceipt("TOTAL 60.00") }, { bridge.printSlip("42", "Somchai", "1 x Coffee") })) {
            RecordingUsbConnection.sent.reset()
            assertEquals("ok", print())
            val bytes = RecordingUsbConnection.sent.toByteArray()
            assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 48, 0), bytes.copyOfRange(0, 8))
            assertArrayEquals(bytes(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 7, bytes.size))
            // The first band holds the top of the text: dark dots on white, not a black or empty band.
            val band = bytes.copyOfRange(10, 10 + 48 * bytes[8])
            // bytes[8] is the band height, so the band is 48 × height bytes from offset 10. A 0
            // byte is 8 white dots and -1 is 8 black dots, so requiring both 0 and some other
            // value rules out a blank or solid band.
            assertTrue(band.any { it.toInt() == 0 } && band.any { it.toInt() != 0 && it.toInt() != -1 })
        }
    }

    /**
     * The failed update check settles first. Then no printer, an unpermitted device, and a device
     * whose transfers return -1 each give unavailable. The last two log warnings naming
     * no-permission and write-failed.
     */
    @Test
    fun printingWithNoPathIsUnavailableAndAUsbFailureIsLogged() {
        val app = App.startOffline()
        assertEquals("unavailable", App.bridge(app).printReceipt("x"))
        assertEquals("unavailable", App.bridge(app).printSlip("1", "x", "x"))
        App.attachUsbPrinter(permitted = false)
        assertEquals("unavailable", App.bridge(app).printReceipt("x"))
        App.attachUsbPrinter(permitted = true)
        RecordingUsbConnection.fail = true
        assertEquals("unavailable", App.bridge(app).printSlip("1", "x", "x"))
        val log = App.bridge(app).nativeLog()
        assertTrue(log.contains("warn\tพิมพ์ใบเสร็จผ่าน USB ไม่สำเร็จ (no-permission)"))
        assertTrue(log.contains("warn\tพิมพ์ใบแปะถุงผ่าน USB ไม่สำเร็จ (write-failed)"))
    }

    /**
     * printer=0 is PrinterHelper.printerStatus while connected; disconnectPrinter clears its
     * callback, so the status falls to no-service.
     */
    @Test
    fun statusAndReconnectOnTheIMinService() {
        App.install("com.imin.printer")
        val app = App.start()
        val bridge = App.bridge(app)
        assertEquals("ready|drawer|printer=0", bridge.hardwareStatus())
        assertEquals("connecting", bridge.reconnectPrinter())
        bridge.disconnectPrinter()
        assertEquals("no-service", bridge.hardwareStatus())
        app.destroy()
    }

    /**
     * Before permission, reconnect asks with UsbPrinter.ACTION_USB_PERMISSION; re-adding the same
     * device as permitted turns both answers ready.
     */
    @Test
    fun statusAndReconnectOnUsbAskForPermission() {
        val bridge = App.bridge(App.start())
        assertEquals("no-package", bridge.hardwareStatus())
        assertEquals("no-package", bridge.reconnectPrinter())
        App.attachUsbPrinter(permitted = false)
        assertEquals("usb-permission", bridge.hardwareStatus())
        assertEquals("usb-asking", bridge.reconnectPrinter())
        assertEquals(UsbPrinter.ACTION_USB_PERMISSION, shadowOf(AskingUsbManager.asked).savedIntent.action)
        App.attachUsbPrinter(permitted = true)
        assertEquals("ready|drawer|printer=usb", bridge.hardwareStatus())
        assertEquals("usb-ready", bridge.reconnectPrinter())
    }

    /**
     * yes follows from supportCashBox while the service is connected; the open lands in logcat and
     * in the event log with its reason.
     */
    @Test
    fun drawerOpensThroughTheIMinService() {
        App.install("com.imin.printer")
        val app = App.start()
        val bridge = App.bridge(app)
        assertEquals("yes", bridge.hasCashDrawer())
        bridge.openCashDrawer("sale")
        assertTrue(logcat("PrinterHelper").contains("openDrawer"))
        assertTrue(bridge.nativeLog().contains("info\tเปิดลิ้นชัก (sale)"))
        app.destroy()
    }

    /**
     * With nothing connected, the request shows a toast and logs a warning. With a permitted USB
     * printer, the kick is exactly 5 bytes, because reset() emptied the buffer.
     */
    @Test
    fun drawerKicksThroughUsbElseShowsAToast() {
        val bridge = App.bridge(App.startOffline())
        assertEquals("no", bridge.hasCashDrawer())
        bridge.openCashDrawer("float")
        assertEquals("เปิดลิ้นชักเก็บเงิน", ShadowToast.getTextOfLatestToast())
        App.attachUsbPrinter(permitted = true)
        bridge.openCashDrawer("sale")
        assertArrayEquals(bytes(0x1B, 0x70, 0x00, 0x19, 0xFA), RecordingUsbConnection.sent.toByteArray())
        val log = bridge.nativeLog()
        assertTrue(log.contains("warn\tสั่งเปิดลิ้นชัก (float) แต่ไม่พบลิ้นชัก"))
        assertTrue(log.contains("info\tเปิดลิ้นชักผ่าน USB (ok)"))
    }

    /**
     * At 80 mm the width becomes 72 bytes, and 72 × 8 = 576 dots; starting at offset 2 skips the
     * first two bytes so only the raster header is compared.
     */
    @Test
    fun paperWidthOf80mmMakes576DotBands() {
        App.attachUsbPrinter(permitted = true)
        val bridge = App.bridge(App.start())
        bridge.setPaperWidth(80)
        assertEquals("ok", bridge.printReceipt("x"))
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 72, 0), RecordingUsbConnection.sent.toByteArray().copyOfRange(2, 8))
    }

    /**
     * The entry is found by its display name and read back through its content URI.
     */
    @Test
    fun backupIsSavedToDownloads() {
        val bridge = App.bridge(App.start())
        assertEquals("ok:pos-backup-1.json", bridge.saveBackup("{\"a\":1}", "pos-backup-1.json"))
        val resolver = App.context.contentResolver
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME} = ?", arrayOf("pos-backup-1.json"), null)!!.use { c ->
            assertTrue(c.moveToFirst())
            val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
            assertEquals("{\"a\":1}", resolver.openInputStream(uri)!!.bufferedReader().readText())
        }
        // Storage that makes no new file.
        Robolectric.setupContentProvider(NoStorage::class.java, MediaStore.AUTHORITY)
        // NoStorage now answers for MediaStore.AUTHORITY and returns null from insert, so the
        // bridge answers with its error text.
        assertEquals("error: ไม่สามารถสร้างไฟล์ใน Downloads", bridge.saveBackup("{}", "pos-backup-2.json"))
    }

    class NoStorage : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun eventLogKeepsTheLast200LinesAndClears() {
        val app = App.startOffline()
        val bridge = App.bridge(app)
        repeat(205) { PosLog.write(app.get(), "info", "line $it") }
        val lines = bridge.nativeLog().lines()
        assertEquals(200, lines.size)
        assertTrue(lines.first().endsWith("\tline 5") && lines.last().endsWith("\tline 204"))
        bridge.clearNativeLog()
        assertEquals("", bridge.nativeLog())
    }

    @Test
    fun orientationLocksAndFrees() {
        val app = App.start()
        App.bridge(app).setOrientationLocked(true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.get().requestedOrientation)
        App.bridge(app).setOrientationLocked(false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.get().requestedOrientation)
    }

    /**
     * 1.3 (4) is the version name and code; 0 means no bundle has been downloaded.
     */
    @Test
    fun versionsOfTheAppAndTheWebBundle() {
        val bridge = App.bridge(App.start())
        assertEquals("1.3 (4)", bridge.appVersion())
        assertEquals("0", bridge.webBundleVersion())
    }

    /**
     * toByte keeps the low 8 bits, so 0xFA becomes -6 and values above 0x7F can be written
     * plainly.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
}
