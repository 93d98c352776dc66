package com.ralvetix.app.ui.screens

import android.webkit.WebView

/**
 * Releases a [WebView]: `stopLoading()` halts any in-flight loading, then
 * `destroy()` frees its native resources.
 */
internal object StopAndDestroyWebView : (WebView) -> Unit {
    override fun invoke(view: WebView) { view.stopLoading(); view.destroy() }
}
