package com.valvoria.pos

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The POS screen: the web page in a full-screen WebView, with the native side as "IMin".
 * /assets/ files come from a downloaded web bundle when there is one, else from the app.
 */
class MainActivity : Activity() {

    private lateinit var bridge: IMinBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bundle downloaded last time comes into use, and one for another app version is
        // dropped, before any page loads.
        Updater.applyPending(this)
        Updater.discardIfStale(this)
        bridge = IMinBridge(this)
        bridge.connectPrinter()
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(bridge, "IMin")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // A request with no path goes to the WebView's own loading.
                val path = request.url.path ?: return null
                if (!path.startsWith("/assets/")) return null
                // A downloaded bundle file wins over the packaged asset at the same path:
                // /assets/index.html is read as index.html from either. A packaged asset that
                // fails to open gives null.
                return Updater.otaResponse(this@MainActivity, request.url) ?: runCatching {
                    val rel = path.removePrefix("/assets/")
                    WebResourceResponse(Updater.mimeOf(rel), "utf-8", assets.open(rel))
                }.getOrNull()
            }
        }
        setContentView(web)
        web.loadUrl(START_URL)
        // Runs after the page is loaded, so a bundle it downloads is served only from the next
        // start.
        Updater.checkInBackground(this)
    }

    override fun onDestroy() {
        // Unbinds the printer that connectPrinter bound in onCreate.
        bridge.disconnectPrinter()
        super.onDestroy()
    }

    companion object {
        /** Never reaches the network: the client answers every /assets/ request. */
        const val START_URL = "https://appassets.androidplatform.net/assets/index.html"
    }
}
