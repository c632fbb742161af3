package com.valvoria.pos

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.InitPrinterCallback
import com.imin.printer.PrinterHelper
import com.sunmi.peripheral.printer.IminPrintUtils
import com.sunmi.peripheral.printer.InnerResultCallback
import java.io.File

/**
 * JS bridge to the iMin printer, the cash drawer and backup storage.
 */
class IMinBridge(private val context: Context) {

    /**
     * Locks the screen to landscape while on; releases the lock when off.
     */
    @JavascriptInterface
    fun setOrientationLocked(locked: Boolean) {
        val act = context as? Activity ?: return // no-op outside an Activity
        act.runOnUiThread {
            act.requestedOrientation = if (locked)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE // lock
            else
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED // free rotation
        }
    }

    @Volatile
    private var legacyReady = false

    @Volatile
    private var printerReady = false

    /** Direct USB thermal-printer path: the fallback when neither iMin service is ready. */
    private val usb = UsbPrinter(context)

    /** Bind the iMin printer service; fall back to the legacy service when it is not installed. */
    fun connectPrinter() {
        try {
            PrinterHelper.getInstance().initPrinterService(context, object : InitPrinterCallback() {
                override fun onConnected() {
                    printerReady = true
                    Log.d(TAG, "iMin printer service connected")
                }

                override fun onDisconnected() {
                    printerReady = false
                    Log.d(TAG, "iMin printer service disconnected")
                }
            })
        } catch (e: Throwable) {
            Log.w(TAG, "iMin printer service unavailable, using on-screen fallback", e)
        }
        // The legacy service is bound only when the iMin printer package is missing, so both
        // services are never bound together and the iMin path always takes priority.
        if (!packageInstalled(PRINTER_PACKAGE)) connectLegacyPrinter()
    }

    fun disconnectPrinter() {
        try {
            PrinterHelper.getInstance().deInitPrinterService(context)
        } catch (e: Throwable) {
            Log.w(TAG, "deInitPrinterService failed", e)
        }
        printerReady = false
    }

    /** Re-binds the printer service and reports which printing path is being tried. */
    @JavascriptInterface
    fun reconnectPrinter(): String {
        connectPrinter() // re-binds: PrinterHelper, plus the legacy path when its service is absent
        // "connecting" is returned before the bind callback fires, so printerReady may still be
        // false; the renderer should poll hardwareStatus for the real state.
        if (printerServiceInstalled() || legacyReady) return "connecting"
        if (!usb.deviceFound()) return "no-package"
        // The permission request is asynchronous; "usb-asking" means the user must answer the
        // system dialog and the renderer should ask again afterwards.
        return if (usb.hasPermission()) "usb-ready" else { usb.requestPermission(); "usb-asking" }
    }

    /**
     * Describe printing and cash-drawer health for the renderer:
     * "ready|<drawer>|printer=<status>", or a short problem code.
     */
    @JavascriptInterface
    fun hardwareStatus(): String {
        // The fallback order is the iMin service, then the legacy service, then USB, the same
        // chain that printReceipt, printSlip and the drawer follow.
        if (!printerReady) {
            // The legacy path is always reported as "no-drawer" because only the iMin service can
            // tell whether a drawer exists, even though legacyOpenDrawer still tries to open one.
            if (legacyReady) return "ready|no-drawer|printer=legacy"
            if (usb.deviceFound()) {
                return if (usb.hasPermission()) "ready|drawer|printer=usb" else "usb-permission"
            }
            return if (printerServiceInstalled()) "no-service" else "no-package"
        }
        val drawer = if (hasCashBox()) "drawer" else "no-drawer"
        // A throwing status call shows "?" instead of failing the whole status string.
        val printer = runCatching { PrinterHelper.getInstance().printerStatus.toString() }.getOrDefault("?")
        return "ready|$drawer|printer=$printer"
    }

    /**
     * Print a plain-text receipt through the iMin Printer Service.
     * Returns "ok", or "unavailable" so the renderer can fall back.
     */
    @JavascriptInterface
    fun printReceipt(text: String): String {
        // When the iMin service is not connected, the call falls through to legacy and then USB,
        // so "unavailable" only means every path failed.
        if (!printerReady) return legacyPrintReceipt(text)
        // Only synchronous throws become "unavailable"; errors reported later through the callback
        // are logged and never reach the result.
        return runCatching {
            val helper = PrinterHelper.getInstance()
            helper.initPrinterParams()
            helper.printText(text, object : INeoPrinterCallback() {
                override fun onRaiseException(code: Int, msg: String) { Log.e(TAG, "printer exception $code $msg") }
                override fun onPrintResult(code: Int, msg: String) { Log.d(TAG, "printResult $code $msg") }
                override fun onReturnString(result: String) {}
                override fun onRunResult(isSuccess: Boolean) {}
            })
            helper.printAndLineFeed()
            helper.partialCutAndFeedPaper(3)
            "ok"
        }.getOrElse {
            Log.e(TAG, "printReceipt failed", it)
            "unavailable"
        }
    }

    /**
     * Print a pickup slip: a big order number and a customer name as centred
     * bitmap text, then a body (the line items) as plain text.
     * Returns "ok" or "unavailable".
     */
    @JavascriptInterface
    fun printSlip(big: String, name: String, body: String): String {
        if (!printerReady) return legacyPrintSlip(big, name, body)
        return runCatching {
            val helper = PrinterHelper.getInstance()
            val cb = object : INeoPrinterCallback() {
                override fun onRaiseException(code: Int, msg: String) { Log.e(TAG, "printer exception $code $msg") }
                override fun onPrintResult(code: Int, msg: String) { Log.d(TAG, "printResult $code $msg") }
                override fun onReturnString(result: String) {}
                override fun onRunResult(isSuccess: Boolean) {}
            }
            helper.initPrinterParams()
            // Bitmap style and size stay in force until initPrinterParams resets them, so the name
            // line must set its own size after the big number.
            helper.setTextBitmapStyle(1)
            helper.setTextBitmapSize(96)
            helper.printTextBitmapWithAli("$big\n", 1, cb)
            helper.setTextBitmapSize(40)
            helper.printTextBitmapWithAli("$name\n", 1, cb)

            // Back to the default text settings for the body.
            helper.initPrinterParams(); helper.printText(body, cb)
            helper.printAndLineFeed()
            helper.partialCutAndFeedPaper(3)
            "ok"
        }.getOrElse {
            Log.e(TAG, "printSlip failed", it)
            "unavailable"
        }
    }

    /*
     * ---- Older iMin firmware: com.imin.printer absent, legacy woyou service present ----
     */

    private fun legacyCallback() = object : InnerResultCallback() {
        override fun onRunResult(isSuccess: Boolean) {}
        override fun onReturnString(result: String) {}
        override fun onRaiseException(code: Int, msg: String) { Log.e(TAG, "legacy printer exception $code $msg") }
        override fun onPrintResult(code: Int, msg: String) { Log.d(TAG, "legacy printResult $code $msg") }
        override fun callback(code: Int) {}
    }

    /** Bind the legacy woyou service via IminPrintUtils, when it is installed. */
    private fun connectLegacyPrinter() {
        // Without this package check, IminPrintUtils would be asked to bind a service that cannot
        // exist, and legacyReady would stay false anyway.
        if (!packageInstalled(LEGACY_PACKAGE)) return
        // legacyReady is set as soon as the bind call returns without throwing, not when the
        // service actually connects.
        runCatching { IminPrintUtils.getInstance().initPrinterService(context) }
            .onSuccess {
                legacyReady = true
                PosLog.write(context, "info", "ใช้เครื่องพิมพ์ผ่านบริการรุ่นเก่า (woyou)")
                Log.d(TAG, "legacy printer service bound")
            }
            .onFailure { legacyReady = false; Log.w(TAG, "legacy printer service unavailable", it) }
    }

    /** Plain text lines → legacy printer. */
    private fun legacyPrintReceipt(text: String): String {
        // Each fallback checks its own readiness, so a receipt falls from legacy to USB and
        // usbPrintReceipt makes the last decision.
        if (!legacyReady) return usbPrintReceipt(text) // USB fallback when no service installed
        return runCatching {
            val p = IminPrintUtils.getInstance()
            p.initPrinter()
            p.printText("$text\n", 24f, false, false) // size, bold, underline
            p.print3Line() // feed
            p.cutpaper()
            "ok"
        }.getOrElse { Log.e(TAG, "legacy printReceipt failed", it); "unavailable" }
    }

    /** Pickup slip (big number + name + body) → legacy printer. */
    private fun legacyPrintSlip(big: String, name: String, body: String): String {
        if (!legacyReady) return usbPrintSlip(big, name, body) // USB fallback when no service installed
        return runCatching {
            val p = IminPrintUtils.getInstance()
            p.initPrinter()
            p.setAlign(1)
            p.printText("$big\n", 72f, true, false)
            p.printText("$name\n", 36f, false, false)
            p.setAlign(0)
            p.printText("$body\n", 24f, false, false)
            p.print3Line() // feed
            p.cutpaper()
            "ok"
        }.getOrElse { Log.e(TAG, "legacy printSlip failed", it); "unavailable" }
    }

    /**
     * This is only reached after the iMin drawer path was skipped or failed. USB takes over when
     * the legacy service is not bound.
     */
    private fun legacyOpenDrawer(): Boolean {
        if (!legacyReady) {
            // usbUsable also needs printerReady to be false. If the iMin service is bound but
            // reports no drawer, USB is not tried.
            if (!usbUsable()) return false // no legacy service and no USB printer to fall back on
            val st = usb.openDrawer()
            PosLog.write(context, if (st == "ok") "info" else "warn", "เปิดลิ้นชักผ่าน USB ($st)")
            return st == "ok"
        }
        return runCatching { IminPrintUtils.getInstance().openCashBox(legacyCallback()); true }
            .getOrElse { Log.e(TAG, "legacy openCashBox failed", it); false }
    }

    /*
     * ---- Direct USB thermal printer: used when neither iMin service is ready ----
     */

    /**
     * True when no iMin service is ready and a USB printer is attached.
     */
    private fun usbUsable(): Boolean =
        !printerReady && !legacyReady && usb.deviceFound()

    // "ok" stays "ok"; anything else becomes "unavailable".
    private fun usbPrintReceipt(text: String): String {
        // This check is repeated here because the iMin and legacy flags may have changed since the
        // caller looked at them.
        if (!usbUsable()) return "unavailable"
        val r = usb.printBlocks(listOf(UsbPrinter.Block(text, 22f, false, false)))
        if (r != "ok") PosLog.write(context, "warn", "พิมพ์ใบเสร็จผ่าน USB ไม่สำเร็จ ($r)")
        return if (r == "ok") "ok" else "unavailable"
    }

    private fun usbPrintSlip(big: String, name: String, body: String): String {
        if (!usbUsable()) return "unavailable"
        // Big number, then name, then body.
        val r = usb.printBlocks(
            listOf(
                UsbPrinter.Block(big, 96f, true, true),
                UsbPrinter.Block(name, 40f, false, true),
                UsbPrinter.Block(body, 22f, false, false),
            ),
        )
        if (r != "ok") PosLog.write(context, "warn", "พิมพ์ใบแปะถุงผ่าน USB ไม่สำเร็จ ($r)")
        return if (r == "ok") "ok" else "unavailable"
    }

    /*
     * ---- Backup file saving ----
     *
     * Must never throw across the JS bridge, so every failure is caught and
     * reported as "error: ...".
     */
    @JavascriptInterface
    fun saveBackup(json: String, name: String): String {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // MediaStore.Downloads doesn't exist before Android 10;
                // write to the app's documents folder instead.
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                val target = File(dir, name)
                // The canonical-path check rejects names such as "../x" that would lead outside
                // the app's documents folder. With a null dir, File(null, name) resolves against
                // the working directory instead.
                if (dir != null && !target.canonicalFile.startsWith(dir.canonicalFile)) {
                    return "error: ชื่อไฟล์ไม่ถูกต้อง"
                }
                target.writeText(json)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/json")
                    // IS_PENDING=1 hides the entry from other apps until the write is finished. It
                    // is cleared below so a half-written backup is never visible.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return "error: ไม่สามารถสร้างไฟล์ใน Downloads"
                // If openOutputStream returns null, nothing is written, but the entry is still
                // published and "ok" is returned.
                try {
                    resolver.openOutputStream(uri)?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                } catch (e: Exception) {
                    resolver.delete(uri, null, null) // a half-written entry is not left behind
                    throw e
                }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            // Pruning runs only after a successful write, so a failed save never deletes older
            // backups.
            pruneOldBackups()
            Log.d(TAG, "saveBackup wrote $name")
            "ok:$name"
        } catch (e: Exception) {
            Log.e(TAG, "saveBackup failed", e)
            "error: ${e.message ?: "unknown"}"
        }
    }

    /** Keep only the first [KEEP_BACKUPS] backup files in Downloads, by name descending. */
    private fun pruneOldBackups() {
        try {
            // Before Android 10 the backups live in the app's folder, which this query does not
            // cover, so nothing is pruned there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val resolver = context.contentResolver
            val proj = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
            // Matches both pos-backup-* and valvoria-backup-* files.
            resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj,
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ? OR ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
                arrayOf("pos-backup-%", "valvoria-backup-%"),
                "${MediaStore.Downloads.DISPLAY_NAME} DESC",
            )?.use { c ->
                var rank = 0
                while (c.moveToNext()) {
                    rank++
                    if (rank > KEEP_BACKUPS) {
                        resolver.delete(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_id = ?",
                            arrayOf(c.getLong(0).toString()),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "pruneOldBackups skipped", e)
        }
    }

    @Suppress("DEPRECATION")
    private fun hasCashBox(): Boolean =
        // Only the iMin printer service can report a cash drawer
        printerReady && runCatching { PrinterHelper.getInstance().supportCashBox() }.getOrDefault(false)

    @Suppress("DEPRECATION")
    @JavascriptInterface
    fun openCashDrawer(reason: String) {
        Log.d(TAG, "openCashDrawer reason=$reason")
        // hasCashBox queries the service each time, so the log level, the message and the branch
        // below can disagree if the drawer state changes between calls.
        PosLog.write(context, if (hasCashBox()) "info" else "warn",
            if (hasCashBox()) "เปิดลิ้นชัก ($reason)" else "สั่งเปิดลิ้นชัก ($reason) แต่ไม่พบลิ้นชัก")
        if (hasCashBox()) {
            // The return inside runCatching exits openCashDrawer, so the legacy path and the toast
            // are skipped only when openDrawer does not throw.
            runCatching { PrinterHelper.getInstance().openDrawer(); return }
                .onFailure { Log.e(TAG, "openDrawer failed, falling back to toast", it) }
        }
        if (legacyOpenDrawer()) return
        // Nothing opened a drawer: show a toast instead.
        (context as? Activity)?.runOnUiThread {
            Toast.makeText(context, "เปิดลิ้นชักเก็บเงิน", Toast.LENGTH_SHORT).show()
        }
    }

    // "yes" when the iMin printer service reports a cash drawer
    @JavascriptInterface
    fun hasCashDrawer(): String = if (hasCashBox()) "yes" else "no"

    private fun printerServiceInstalled(): Boolean = packageInstalled(PRINTER_PACKAGE)

    /**
     * A lookup that throws, for example when the package is not found, is read as "not installed".
     */
    private fun packageInstalled(name: String): Boolean = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(name, 0)
    }.isSuccess

    /** Tell the USB path which print head is attached (80 mm and up = 576 dots, else 384). */
    @JavascriptInterface
    fun setPaperWidth(mm: Int) {
        usb.widthDots = if (mm >= 80) 576 else 384
    }

    companion object {
        private const val TAG = "IMinBridge"
        private const val PRINTER_PACKAGE = "com.imin.printer"
        private const val LEGACY_PACKAGE = "woyou.aidlservice.jiuiv5"

        /** How many backup files to retain in Downloads/. */
        private const val KEEP_BACKUPS = 14
    }

    @JavascriptInterface
    fun nativeLog(): String = PosLog.read(context)

    @JavascriptInterface
    fun clearNativeLog() = PosLog.clear(context)

    /**
     * The installed APK version as "versionName (versionCode)".
     */
    @JavascriptInterface
    fun appVersion(): String =
        "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /**
     * Version of the web bundle on the device.
     */
    @JavascriptInterface
    fun webBundleVersion(): String = Updater.webVersion(context).toString()

    /**
     * Clear the downloaded web bundle.
     */
    @JavascriptInterface
    fun resetWebBundle() = Updater.clearWeb(context)
}
