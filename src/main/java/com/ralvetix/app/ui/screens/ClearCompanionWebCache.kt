package com.ralvetix.app.ui.screens

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.ralvetix.app.ArchipelagoApp

/**
 * Clears the web data the dashboard keeps: the WebView's HTTP cache, its cookies and web storage,
 * and the start origins [StartUrlCache] remembers, so the next load starts fresh. Main thread only.
 */
fun clearCompanionWebCache() {
    val app = ArchipelagoApp.instance
    // The HTTP cache is shared by every WebView of the app, so a throwaway one clears it.
    WebView(app).apply { clearCache(true) }.destroy()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    WebStorage.getInstance().deleteAllData()
    StartUrlCache.clear(app)
}
