/*
 * Holds back loading the broker URL until the WebView's first layout with positive width and
 * height, then loads it once.
 */
package com.ralvetix.app.ui.screens

import android.view.View
import android.webkit.WebView

internal class BrokerUrlLoader(
    private val webView: WebView,
    private val brokerUrl: String
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (right > left && bottom > top) {
            // The listener is removed first, so later layout passes cannot load the URL again.
            webView.removeOnLayoutChangeListener(this)
            // Load the broker page only once the view has a non-empty layout.
            webView.loadUrl(brokerUrl)
        }
    }
}
