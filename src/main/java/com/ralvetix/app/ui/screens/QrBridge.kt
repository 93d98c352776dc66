package com.ralvetix.app.ui.screens

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.ralvetix.app.ui.components.prewarmQrScanner

// JS bridge that lets the web page drive the QR scanner overlay.
// UI callbacks are posted to the WebView's thread.

class QrBridge(private val webView: WebView, private val appContext: Context) {
    @JavascriptInterface fun open() { webView.post { KioskWebView.onQrOpen() } }
    @JavascriptInterface fun close() { webView.post { KioskWebView.onQrClose() } }
    @JavascriptInterface fun setStatus(message: String, isError: Boolean) { webView.post { KioskWebView.onQrStatus(message, isError) } }
    // Warms up the QR scanner ahead of use.
    @JavascriptInterface fun prewarm() = prewarmQrScanner(appContext)
}
