package com.ralvetix.app.ui.screens

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.ralvetix.app.ui.components.prewarmQrScanner

// JS bridge that lets the web page drive the QR scanner overlay.
// UI callbacks are posted to the WebView's thread.

class QrBridge(private val webViewRef: WebView, private val appContext: Context) {
    @JavascriptInterface fun open() { webViewRef.post { KioskWebView.onQrOpen.invoke() } }
    @JavascriptInterface fun close() { webViewRef.post { KioskWebView.onQrClose.invoke() } }
    @JavascriptInterface fun setStatus(message: String, isError: Boolean) { webViewRef.post { KioskWebView.onQrStatus.invoke(message, isError) } }
    // Warms up the QR scanner ahead of use.
    @JavascriptInterface fun prewarm() = prewarmQrScanner(appContext)
}
