// Stand-in for the iMin printer SDK's legacy (woyou) service client, which ships only in the
// terminal maker's jar. It drives no printer: it writes what the printer would do to logcat.
package com.sunmi.peripheral.printer

import android.content.Context
import android.util.Log

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String)
    abstract fun onRaiseException(code: Int, msg: String)
    abstract fun onPrintResult(code: Int, msg: String)
    abstract fun callback(code: Int)
}

class IminPrintUtils private constructor() {
    fun initPrinterService(context: Context) { Log.i(TAG, "initPrinterService") }
    fun initPrinter() { Log.i(TAG, "initPrinter") }
    fun printText(text: String, size: Float, bold: Boolean, underline: Boolean) {
        Log.i(TAG, "printText size=$size bold=$bold underline=$underline $text")
    }
    fun setAlign(align: Int) { Log.i(TAG, "setAlign $align") }
    fun print3Line() { Log.i(TAG, "print3Line") }
    fun cutpaper() { Log.i(TAG, "cutpaper") }
    fun openCashBox(callback: InnerResultCallback) {
        Log.i(TAG, "openCashBox")
        callback.onRunResult(true)
    }

    companion object {
        private const val TAG = "IminPrintUtils"
        private val instance = IminPrintUtils()

        fun getInstance(): IminPrintUtils = instance
    }
}
