/*
 * Prints to a USB printer-class device by turning text blocks into monochrome images and sending
 * them as ESC/POS bytes. Each public call finds the device again through findPrinter, and nothing
 * about the device or connection is kept between calls. printRaw is the one send path: it checks
 * permission, and if permission is missing it asks for it and stops. Otherwise it picks a bulk OUT
 * endpoint, opens and claims the interface, runs the caller's builder, and writes the bytes in
 * chunks. It reports the result as a short status string. printBlocks draws each Block with render
 * at widthDots wide, then raster turns it into GS v 0 bands.
 */
package com.valvoria.pos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log

/**
 * 紙の印刷: USB のサーマルプリンタに ESC/POS ラスタ画像を直接送る。
 *
 * 送るのは「画像帯に分けたラスタ」。文字をアプリ内でビットマップ化し、ESC/POS の
 * GS v 0（行画像）で流す。
 *
 * 成否は printRaw の返す文字列で伝え、例外はログに残す。
 */
class UsbPrinter(private val context: Context) {

    /**
     * Null when the system has no USB service; the methods then report false, null or "no-usb".
     */
    private val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** 印字幅（ドット）。プリンタごとに違うので上書きできる。 */
    var widthDots = 384

    // ---- 検出 ----

    /**
     * プリンタ（USB クラス 07）のインターフェースを持つ最初のデバイスを探す。
     */
    private fun findPrinter(): UsbDevice? {
        val mgr = manager ?: return null
        // A device qualifies if any one of its interfaces is printer class, even when it has other
        // interfaces too.
        return mgr.deviceList.values.firstOrNull { dev ->
            (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        }
    }

    fun deviceFound(): Boolean = findPrinter() != null

    /** いま USB 権限があるか。 */
    fun hasPermission(): Boolean {
        val dev = findPrinter() ?: return false
        // Comparing with true makes a missing manager count as no permission.
        return manager?.hasPermission(dev) == true
    }

    // ---- 権限 ----

    /**
     * プリンタ権限をOSに問い合わせる。見つかれば true
     * （許可ダイアログが出るか、すでに許可済み）。見つからないなら false。
     */
    fun requestPermission(): Boolean {
        val dev = findPrinter() ?: return false
        // Android 12+ は PendingIntent に可変性の指定が要る
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        val pi = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags)
        manager?.requestPermission(dev, pi)
        // True only means the request was sent; the user's answer comes later as a broadcast with
        // ACTION_USB_PERMISSION and is not waited for here.
        return true
    }

    // ---- 送信 ----

    /**
     * build で生成した ESC/POS バイト列を紙に送る。成否を文字列で返す。
     */
    fun printRaw(build: MutableList<Byte>.() -> Unit): String {
        val mgr = manager ?: return "no-usb"
        val dev = findPrinter() ?: return "no-printer"
        if (!mgr.hasPermission(dev)) {
            requestPermission()
            return "no-permission"   // 許可を求めるだけで自動再試行はしない
        }
        var intf: UsbInterface? = null
        var outEp: UsbEndpoint? = null
        for (i in 0 until dev.interfaceCount) {
            val u = dev.getInterface(i)
            if (u.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
            for (j in 0 until u.endpointCount) {
                val e = u.getEndpoint(j)
                if (e.direction == UsbConstants.USB_DIR_OUT && e.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    intf = u; outEp = e
                }
            }
            // The first printer interface that has a bulk OUT endpoint is used; inside it the last
            // matching endpoint wins, since the inner loop keeps scanning.
            if (outEp != null) break
        }
        val usbIntf = intf ?: return "no-endpoint"
        val usbOut = outEp ?: return "no-endpoint"

        var conn: UsbDeviceConnection? = null
        return try {
            // A return inside try still runs finally; here conn is still null, so nothing is
            // released or closed.
            conn = mgr.openDevice(dev) ?: return "open-failed"
            // force=true: カーネルのドライバから切り離してから掴む
            if (!conn.claimInterface(usbIntf, true)) return "claim-failed"

            // The builder runs inside try, so an exception while rendering or building is logged
            // and reported as "error" instead of being thrown to the caller.
            val bytes = ArrayList<Byte>().apply(build).toByteArray()
            var ok = true
            var offset = 0
            while (offset < bytes.size) {
                // Example: 40000 bytes go out as 16384, 16384 and 7232.
                val len = minOf(CHUNK, bytes.size - offset)
                val sent = conn.bulkTransfer(usbOut, bytes.copyOfRange(offset, offset + len), len, TIMEOUT_MS)
                // A negative result stops the loop and gives "write-failed"; earlier chunks have
                // already reached the printer.
                if (sent < 0) { ok = false; break }
                offset += len
            }
            if (ok) "ok" else "write-failed"
        } catch (t: Throwable) {
            Log.e(TAG, "usb print failed", t)
            "error"
        } finally {
            // 取得したものは必ず返す
            try {
                conn?.releaseInterface(usbIntf)
                conn?.close()
            } catch (t: Throwable) {
                Log.w(TAG, "releasing the printer failed", t)
            }
        }
    }

    // ---- 印刷（帯の並び） ----

    /**
     * 帯を順に並べる。帯は {文字, サイズ(px), 太字, 中央}。
     * 各帯を画像化 → ラスタで送る → 最後に送って切る。
     */
    fun printBlocks(blocks: List<Block>): String = printRaw {
        // ESC @（初期化）で前の端末状態を引きずらない
        addAll(ESC_INIT)
        for (b in blocks) {
            val bmp = render(b)
            addAll(raster(bmp))
            // Each bitmap is recycled once its bytes are copied, so only one block's bitmap is
            // held at a time.
            bmp.recycle()
        }
        // すこし送って紙を出して切る（部分カット）
        addAll(FEED_AND_CUT)
    }

    /** ドロワーを開く（ESC p ドロワーキック）。 */
    fun openDrawer(): String = printRaw { addAll(listOf<Byte>(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) }

    /** 1 帯を折り返し付きのビットマップにする（centre なら中央寄せ）。 */
    private fun render(block: Block): Bitmap {
        val tp = TextPaint().apply {
            isAntiAlias = true
            color = Color.BLACK
            textSize = block.sizePx
            typeface = Typeface.create(Typeface.MONOSPACE, if (block.bold) Typeface.BOLD else Typeface.NORMAL)
        }
        val align = if (block.centre) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL
        // Lines wrap at widthDots, so one bitmap pixel maps to one printer dot across the width.
        val layout = StaticLayout.Builder.obtain(block.text, 0, block.text.length, tp, widthDots)
            .setAlignment(align)
            .setIncludePad(false)
            .build()
        // createBitmap rejects a height of zero, so the height is at least 1.
        val bmp = Bitmap.createBitmap(widthDots, layout.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            // A new ARGB bitmap is transparent, and transparent pixels have RGB 0, which raster
            // would print as black.
            drawColor(Color.WHITE)
            layout.draw(this)
        }
        return bmp
    }

    /** ビットマップを ESC/POS GS v 0 の行画像列にする。BAND_ROWS 行ごとに GS v 0 を出す。 */
    private fun raster(bmp: Bitmap): List<Byte> {
        val out = ArrayList<Byte>()
        // Rounded up to whole bytes: 384 dots give 48 bytes; 385 give 49, and only the top bit of
        // the last byte is used.
        val bytesPerRow = (bmp.width + 7) / 8
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)

        var y = 0
        while (y < bmp.height) {
            // Bands hold up to BAND_ROWS rows; a 50-row bitmap goes out as 24, 24 and 2.
            val rows = minOf(BAND_ROWS, bmp.height - y)
            // GS v 0 m xL xH yL yH d...
            out.addAll(listOf<Byte>(0x1D, 0x76, 0x30, 0x00))
            // Width in bytes and height in rows, each low byte first; 48 becomes 0x30 then 0x00.
            out.add((bytesPerRow and 0xFF).toByte())
            out.add(((bytesPerRow shr 8) and 0xFF).toByte())
            out.add((rows and 0xFF).toByte())
            out.add(((rows shr 8) and 0xFF).toByte())
            for (r in 0 until rows) {
                for (bx in 0 until bytesPerRow) {
                    var b = 0
                    for (k in 0 until 8) {
                        val x = bx * 8 + k
                        // Bits past the right edge stay 0, so they print blank.
                        if (x >= bmp.width) continue
                        val c = pixels[(y + r) * bmp.width + x]
                        // 輝度が低い（暗い）ほど印字。しきい値 128。
                        val gray = ((c shr 16 and 0xff) * 30 + (c shr 8 and 0xff) * 59 + (c and 0xff) * 11) / 100
                        // The leftmost pixel takes the high bit: k=0 sets 0x80 and k=7 sets 0x01.
                        if (gray < 128) b = b or (0x80 shr k)
                    }
                    out.add(b.toByte())
                }
            }
            y += rows
        }
        return out
    }

    /** 印刷 1 帯。 */
    data class Block(val text: String, val sizePx: Float, val bold: Boolean, val centre: Boolean)

    companion object {
        const val TAG = "UsbPrinter"
        const val ACTION_USB_PERMISSION = "com.valvoria.pos.USB_PERMISSION"
        private const val CHUNK = 16 * 1024
        private const val TIMEOUT_MS = 5000
        private const val BAND_ROWS = 24

        /**
         * Added at the start of every printBlocks job, before the first band.
         */
        private val ESC_INIT = listOf<Byte>(0x1B, 0x40)
        private val FEED_AND_CUT = listOf<Byte>(0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00)
    }
}
