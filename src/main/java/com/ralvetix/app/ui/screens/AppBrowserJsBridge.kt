/*
 * Gives page JavaScript two calls that drive the loading state through a paint-generation counter.
 * JavaScript-interface methods are called off the UI thread, so each call posts its work to the
 * WebView before it touches Compose state or the view. expectPageTransition advances the
 * generation and shows loading. pageReady clears loading only after WebView confirms that the
 * generation's frame has been drawn, and only if no newer generation or load error has appeared.
 */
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
            // A string that is not a number is dropped: "7" becomes 7L, while "abc" returns
            // without effect.
            val expected = generation.toLongOrNull() ?: return@post
            // Stale reports are ignored. If the counter has moved to 8 since the page sent "7",
            // that frame no longer matches.
            if (expected != paintGeneration.longValue || loadError.value) return@post
            // The generation also serves as the request id, so onComplete can compare it with the
            // counter again once the frame is drawn.
            appBrowserView.postVisualStateCallback(
                expected,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        // The check runs again because a transition or an error can arrive between
                        // the post and this callback.
                        if (requestId != paintGeneration.longValue || loadError.value) return
                        hasCommittedPage.value = true
                        loading.value = false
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
            paintGeneration.longValue++
            hasCommittedPage.value = false
            loading.value = true
            appBrowserView.invalidate()
        }
    }
}
