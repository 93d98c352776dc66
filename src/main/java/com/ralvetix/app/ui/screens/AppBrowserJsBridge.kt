package com.ralvetix.app.ui.screens

import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class AppBrowserJsBridge(
    private val appBrowserView: WebView,
    private val paintGeneration: MutableLongState,
    private val loadError: MutableState<Boolean>,
    private val hasCommittedPage: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) {
    @JavascriptInterface
    fun pageReady(generation: String) {
        appBrowserView.post {
            val expected = generation.toLongOrNull() ?: return@post
            if (expected != readPaintGeneration(paintGeneration) || readLoadError(loadError)) return@post
            appBrowserView.postVisualStateCallback(
                expected,
                object : android.webkit.WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (requestId != readPaintGeneration(paintGeneration) || readLoadError(loadError)) return
                        setHasCommittedPage(hasCommittedPage, true)
                        setLoading(loading, false)
                    }
                },
            )
        }
    }

    @JavascriptInterface
    fun expectPageTransition() {
        // Starts a new paint generation and shows the loading state until
        // the frame matching that generation has been painted.
        appBrowserView.post {
            setPaintGeneration(paintGeneration, readPaintGeneration(paintGeneration) + 1L)
            setHasCommittedPage(hasCommittedPage, false)
            setLoading(loading, true)
            appBrowserView.invalidate()
        }
    }
}
