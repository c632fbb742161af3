/*
 * Keeps the app's web screens and its APK current from an update server. checkInBackground fetches
 * update.json off the main thread. If the server lists a higher versionCode, offerApk shows a
 * dialog on the UI thread, and downloadAndInstall hands the downloaded file to the system
 * installer. If the web bundle is newer and built for this versionCode, downloadWeb stages every
 * listed file and renames the set to web-next. applyPending must run at launch before any page
 * loads, so that web-next becomes web; otaResponse then serves /assets/ requests from web, and the
 * pos_update preferences record which bundle is active or pending.
 */
package com.valvoria.pos

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.WebResourceResponse
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// อัปเดต OTA สองชั้น:
//  ชั้น 1 "แอป (APK)" — เทียบ versionCode แล้วถามผู้ใช้ก่อนดาวน์โหลดและติดตั้ง
//  ชั้น 2 "หน้าเว็บ" — โหลดชุดไฟล์ใหม่เก็บไว้ข้างใน แล้วใช้ต่อแบบเงียบๆ ที่เปิดแอปรอบถัดไป ไม่ต้องติดตั้ง ไม่ต้องขออนุญาต
// แอปรุ่นนี้คือ versionCode 4
object Updater {

    private const val PREFS = "pos_update"          // webVersion, webForApp, nextWebVersion
    private const val KEY_WEB_VERSION = "webVersion"
    private const val KEY_WEB_FOR_APP = "webForApp"
    private const val KEY_NEXT_VERSION = "nextWebVersion" // ชุดที่โหลดไว้ รอเปิดแอปรอบถัดไป
    private const val KEY_UPDATE_BASE = "updateBase" // ถ้าตั้งไว้ ใช้แทน BuildConfig.UPDATE_BASE
    private const val TAG = "PosUpdate"
    private const val TIMEOUT_MS = 15000
    /**
     * Equals 2 MiB. fetchText also uses this cap, so it limits update.json as well as each bundle
     * file.
     */
    private const val MAX_FILE_BYTES = 2_097_152     // เพดานต่อไฟล์
    /**
     * downloadWeb skips a manifest with more than 200 entries without logging anything.
     */
    private const val MAX_FILES = 200                // เพดานรายการ manifest
    private const val MAX_APK_BYTES = 80 * 1024 * 1024

    fun webDir(context: Context) = File(context.filesDir, "web")

    private fun nextDir(context: Context) = File(context.filesDir, "web-next")

    // ตอนเปิดแอป ก่อนหน้าใดๆ โหลด: ชุดที่โหลดไว้รอบก่อนกลายเป็นชุดที่ใช้
    fun applyPending(context: Context) {
        val next = nextDir(context)
        if (!next.exists()) return
        val active = webDir(context)
        // The active set is deleted before the rename. If the rename then fails, the pending set
        // is dropped, web no longer exists, and otaResponse falls back to the assets bundled in
        // the app.
        active.deleteRecursively()
        if (!next.renameTo(active)) { next.deleteRecursively(); return }
        // The pending version is read before the same editor removes it. A missing key gives 0.
        prefs(context).edit()
            .putLong(KEY_WEB_VERSION, prefs(context).getLong(KEY_NEXT_VERSION, 0))
            .remove(KEY_NEXT_VERSION)
            .apply()
    }

    // เวอร์ชั่นชุดหน้าเว็บที่ "พร้อมใช้ตอนนี้" — 0 = ยังไม่เคยโหลด
    fun webVersion(context: Context): Long = prefs(context).getLong(KEY_WEB_VERSION, 0)

    // ชุดหน้าเว็บที่โหลดไว้สำหรับแอปรุ่นอื่น → ต้องทิ้ง
    fun discardIfStale(context: Context) {
        // The default of -1 never equals a real versionCode, so a web folder with no recorded
        // forApp is also cleared.
        val forApp = prefs(context).getInt(KEY_WEB_FOR_APP, -1)
        if (webDir(context).exists() && forApp != BuildConfig.VERSION_CODE) {
            clearWeb(context)
            PosLog.write(context, "info", "ลงแอปเวอร์ชันใหม่ ใช้หน้าตาที่มากับแอปก่อน")
        }
    }

    // ล้างไฟล์ + เวอร์ชั่น (รวมชุดที่รอใช้)
    fun clearWeb(context: Context) {
        webDir(context).deleteRecursively()
        nextDir(context).deleteRecursively()
        prefs(context).edit().remove(KEY_WEB_VERSION).remove(KEY_WEB_FOR_APP).remove(KEY_NEXT_VERSION).apply()
    }

    // /assets/xxx → ไฟล์ OTA ถ้ามี / null = ใช้ของในแอป
    fun otaResponse(context: Context, url: Uri): WebResourceResponse? {
        // For example, the path "/assets/css/app.css" gives rel "css/app.css" and serves
        // filesDir/web/css/app.css if that file exists. Any null result lets the caller use the
        // copy bundled in the app.
        val path = url.path ?: return null
        if (!path.startsWith("/assets/")) return null
        val rel = path.removePrefix("/assets/")
        if (rel.isEmpty() || !safeRelativePath(rel)) return null
        val file = File(webDir(context), rel)
        if (!file.isFile) return null
        return try {
            WebResourceResponse(mimeOf(rel), "utf-8", file.inputStream())
        } catch (e: Exception) {
            null
        }
    }

    // กันไฟล์แวะนอกโฟลเดอร์เว็บ: ห้าม .. ห้าม \ ห้ามขึ้นต้น / และต้องเป็นตัวอักษร ตัวเลข หรือ ._-/ เท่านั้น
    private fun safeRelativePath(rel: String): Boolean {
        if (rel.startsWith("/") || rel.contains("..") || rel.contains("\\")) return false
        // "img/../x" fails the ".." test, and "a b.png" fails because of the space.
        // isLetterOrDigit also accepts non-ASCII letters.
        return rel.all { it.isLetterOrDigit() || it in "._-/" }
    }

    /**
     * Only the suffix is matched, and case counts, so "LOGO.PNG" is served as
     * application/octet-stream.
     */
    fun mimeOf(name: String): String = when {
        name.endsWith(".html") -> "text/html"
        name.endsWith(".css") -> "text/css"
        name.endsWith(".js") -> "application/javascript"
        name.endsWith(".json") -> "application/json"
        name.endsWith(".svg") -> "image/svg+xml"
        name.endsWith(".png") -> "image/png"
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
        else -> "application/octet-stream"
    }

    /** เช็คอัปเดตใน background */
    fun checkInBackground(activity: Activity) {
        // The work runs on a new thread so network I/O stays off the caller's thread. Any
        // exception from check, including a JSON parse error, is logged here and goes no further.
        Thread {
            try {
                check(activity)
            } catch (e: Exception) {
                Log.w(TAG, "update check failed", e)
                PosLog.write(activity, "warn", "เช็คอัปเดตไม่สำเร็จ: ${e.javaClass.simpleName}")
            }
        }.start()
    }

    private fun check(activity: Activity) {
        // fetchText returns "" on any fetch failure, so JSONObject throws and the error reaches
        // the catch in checkInBackground.
        val manifest = JSONObject(fetchText("${updateBase(activity)}/update.json"))
        // ชั้นแอป
        val app = manifest.optJSONObject("app")
        // A missing versionCode reads as 0 and never triggers the dialog. The web step below runs
        // whether or not the dialog is shown.
        if (app != null && app.optInt("versionCode", 0) > BuildConfig.VERSION_CODE) activity.runOnUiThread { offerApk(activity, app) }
        // ชั้นหน้าเว็บ — เว็บรุ่นนี้ใช้กับแอปรุ่น forApp; ทำงานเงียบๆ ไม่ถาม ใช้ผลเปิดแอปรอบถัดไป
        val webVersion = manifest.optLong("webVersion", 0)
        val forApp = manifest.optInt("forApp", -1)
        // This compares against the active version, not the pending one. For example, with active
        // 3, version 5 already waiting in web-next, and a manifest saying 5, the bundle is
        // downloaded again. An equal or older webVersion matches neither branch.
        when {
            // ชุดหน้าเว็บทำไว้สำหรับแอปรุ่นอื่น — บันทึกไว้แล้วข้าม
            forApp != BuildConfig.VERSION_CODE && webVersion > webVersion(activity) ->
                PosLog.write(activity, "info", "มีหน้าตาชุดใหม่แต่ทำไว้สำหรับแอปรุ่น $forApp ข้ามไป (เครื่องนี้รุ่น ${BuildConfig.VERSION_CODE})")
            forApp == BuildConfig.VERSION_CODE && webVersion > webVersion(activity) ->
                downloadWeb(activity, manifest, webVersion)
        }
    }

    private fun downloadWeb(context: Context, manifest: JSONObject, version: Long) {
        val files = manifest.optJSONArray("files")
        if (files == null || files.length() == 0 || files.length() > MAX_FILES) return
        val staging = File(context.filesDir, "web-staging")
        // Clears leftovers from an earlier run that was interrupted.
        staging.deleteRecursively()
        // โหลดทั้งชุด — ล้มกลางคันทิ้งหมด
        for (i in 0 until files.length()) {
            val rel = files.optString(i)
            // One bad entry rejects the whole set, not just that file.
            if (!safeRelativePath(rel)) {
                Log.w(TAG, "refused path in manifest: $rel")
                staging.deleteRecursively()
                return
            }
            val target = File(staging, rel)
            target.parentFile?.mkdirs()
            // Returns null on a non-200 reply, a network error, or a file over 2 MiB.
            val bytes = fetchBytes("${updateBase(context)}/web/$rel", MAX_FILE_BYTES)
            if (bytes == null) {
                Log.w(TAG, "web update incomplete at $rel, keeping the current screens")
                PosLog.write(context, "warn", "โหลดหน้าตาชุดใหม่ไม่ครบ (ค้างที่ $rel) ใช้ของเดิมต่อ")
                staging.deleteRecursively()
                return
            }
            target.writeBytes(bytes)
        }
        // หน้าที่เปิดอยู่ใช้ไฟล์เดิมต่อ ชุดใหม่รอใน web-next จน applyPending ตอนเปิดแอปรอบถัดไป
        val next = nextDir(context)
        next.deleteRecursively()
        // Replaces any set that was already pending. Both folders share the filesDir parent.
        if (!staging.renameTo(next)) { staging.deleteRecursively(); return }
        // forApp is stored now so that discardIfStale can spot the bundle after the app itself is
        // upgraded.
        prefs(context).edit()
            .putLong(KEY_NEXT_VERSION, version)
            .putInt(KEY_WEB_FOR_APP, BuildConfig.VERSION_CODE)
            .apply()
        Log.d(TAG, "web bundle updated to v$version, active on next launch")
        PosLog.write(context, "info", "โหลดหน้าตาเวอร์ชัน $version แล้ว มีผลเมื่อเปิดแอปใหม่")
    }

    private fun offerApk(activity: Activity, app: JSONObject) {
        val version = app.optString("versionName")
        val url = app.optString("apk")
        // With no APK URL, no dialog is shown. versionName may be empty in the title.
        if (url.isEmpty()) return
        val notes = app.optString("notes")
        AlertDialog.Builder(activity)
            .setTitle("มีแอปเวอร์ชันใหม่ $version")
            .setMessage(notes.ifEmpty { "อัปเดตตอนนี้ไหม" })
            .setNegativeButton("ไว้ก่อน", null)
            .setPositiveButton("อัปเดต") { _, _ -> downloadAndInstall(activity, url) }
            .show()
    }

    private fun downloadAndInstall(activity: Activity, url: String) {
        // Without install permission, this opens the settings screen and stops. The user must tap
        // "update" again after a later check.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        Thread {
            // The whole APK, up to 80 MiB, is held in memory before it is written.
            val bytes = fetchBytes(url, MAX_APK_BYTES)
            // ดาวน์โหลดหรือเขียนไฟล์ไม่ได้ → แจ้งแบบเดียวกัน
            val uri = try {
                bytes?.let {
                    // Each attempt overwrites the same cache file. The authority must match a
                    // FileProvider that covers cacheDir, otherwise getUriForFile throws and the
                    // catch turns that into the failure toast.
                    val apk = File(activity.cacheDir, "update.apk").apply { writeBytes(it) }
                    FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
                }
            } catch (e: Exception) {
                null
            }
            if (uri == null) {
                activity.runOnUiThread { Toast.makeText(activity, "ดาวน์โหลดไม่สำเร็จ", Toast.LENGTH_LONG).show() }
                return@Thread
            }
            activity.runOnUiThread {
                // The read grant lets the installer open the content URI.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }.start()
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    private fun fetchText(url: String): String = String(fetchBytes(url, MAX_FILE_BYTES) ?: ByteArray(0))

    // อ่านเกิน limit เลิกทันที
    private fun fetchBytes(url: String, limit: Int): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        return try {
            // Any status other than 200, including a redirect, gives null. The finally block still
            // disconnects after this early return.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                var total = 0
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at the end of the stream. A 0 is also treated as the end.
                    if (n <= 0) break
                    total += n
                    // With limit 2_097_152, 128 full reads of 16384 bytes reach the limit exactly
                    // and are allowed; one more byte returns null.
                    if (total > limit) return null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A value saved under updateBase in the preferences takes priority; nothing in this object
     * writes that key.
     */
    private fun updateBase(context: Context): String =
        prefs(context).getString(KEY_UPDATE_BASE, null) ?: BuildConfig.UPDATE_BASE

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
