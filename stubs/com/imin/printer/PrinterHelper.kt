// Stand-in for the iMin printer SDK (PrinterHelper and its callbacks), which ships only in the
// terminal maker's jar. It drives no printer: it connects when the printer service package is
// installed and writes what the printer would do to logcat.
package com.imin.printer

import android.content.Context
import android.util.Log

abstract class InitPrinterCallback {
    abstract fun onConnected()
    abstract fun onDisconnected()
}

abstract class INeoPrinterCallback {
    abstract fun onRaiseException(code: Int, msg: String)
    abstract fun onPrintResult(code: Int, msg: String)
    abstract fun onReturnString(result: String)
    abstract fun onRunResult(isSuccess: Boolean)
}

class PrinterHelper private constructor() {
    private var callback: InitPrinterCallback? = null

    /** 0 while connected, -1 otherwise. */
    val printerStatus: Int get() = if (callback != null) 0 else -1

    /** Connects only when com.imin.printer is installed; a bind to a missing service never answers. */
    fun initPrinterService(context: Context, callback: InitPrinterCallback) {
        if (runCatching { context.packageManager.getPackageInfo(SERVICE_PACKAGE, 0) }.isFailure) return
        this.callback = callback
        callback.onConnected()
    }

    fun deInitPrinterService(context: Context) {
        val cb = callback ?: return
        callback = null
        cb.onDisconnected()
    }

    fun supportCashBox(): Boolean = callback != null

    fun initPrinterParams() { Log.i(TAG, "initPrinterParams") }
    fun printText(text: String, callback: INeoPrinterCallback) { Log.i(TAG, "printText $text") }
    fun setTextBitmapStyle(style: Int) { Log.i(TAG, "setTextBitmapStyle $style") }
    fun setTextBitmapSize(size: Int) { Log.i(TAG, "setTextBitmapSize $size") }
    fun printTextBitmapWithAli(text: String, align: Int, callback: INeoPrinterCallback) {
        Log.i(TAG, "printTextBitmapWithAli $align $text")
    }
    fun printAndLineFeed() { Log.i(TAG, "printAndLineFeed") }
    fun partialCutAndFeedPaper(lines: Int) { Log.i(TAG, "partialCutAndFeedPaper $lines") }
    fun openDrawer() { Log.i(TAG, "openDrawer") }

    companion object {
        private const val TAG = "PrinterHelper"
        private const val SERVICE_PACKAGE = "com.imin.printer"
        private val instance = PrinterHelper()

        fun getInstance(): PrinterHelper = instance
    }
}
