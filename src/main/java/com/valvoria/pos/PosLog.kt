package com.valvoria.pos

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * In-app event log for hardware and update problems, kept in a local file
 * and read back through the `nativeLog` bridge.
 */
object PosLog {
    private const val TAG = "PosLog"
    private const val FILE = "native.log"
    private const val KEEP_LINES = 200

    /**
     * SimpleDateFormat is not thread-safe. Here it is only used inside the synchronized write.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Synchronized makes the read-modify-write of the file atomic within this process, so
     * concurrent writes do not drop lines.
     */
    @Synchronized
    fun write(context: Context, kind: String, message: String) {
        // Mirror to logcat.
        Log.d(TAG, "$kind $message")
        // Persist, keeping only the last KEEP_LINES lines.
        try {
            val f = File(context.filesDir, FILE)
            // Newlines are replaced with spaces so each event stays on one line and the line-based
            // trimming stays accurate.
            val line = "${stamp.format(Date())}\t$kind\t${message.replace("\n", " ")}"
            // The whole file is rewritten on each call. With 200 existing lines plus one new line,
            // the oldest is dropped, which keeps the cost bounded.
            val kept = ((if (f.exists()) f.readLines() else emptyList()) + line).takeLast(KEEP_LINES)
            f.writeText(kept.joinToString("\n"))
        } catch (e: Exception) {
            Log.w(TAG, "could not write the event log", e)
        }
    }

    /** The whole log, or "" when there is none. */
    fun read(context: Context): String =
        try { File(context.filesDir, FILE).takeIf { it.exists() }?.readText() ?: "" }
        catch (e: Exception) { "" }

    fun clear(context: Context) {
        try { File(context.filesDir, FILE).delete() } catch (e: Exception) {}
    }
}
