/*
 * Tracks main-frame navigation for the in-app browser and keeps the loading, error and history
 * flags in step with it. Each page start advances the paint generation. Both commit-visible and
 * finish run appFirstPaintScript with the current generation. The top inset and clipboard shim are
 * injected at start and again at finish. Staying inside the WebView, and proceeding past SSL
 * errors, is allowed only for URLs that isSameNode accepts for the server and mesh URLs. Any other
 * link goes to openExternalUrl.
 */
package com.ralvetix.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class AppBrowserWebViewClient(
    private val nativeSigner: NativeSignerBridge?,
    private val paintGeneration: MutableLongState,
    private val hasCommittedPage: MutableState<Boolean>, private val loading: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>, private val canGoBack: MutableState<Boolean>,
    private val canGoForward: MutableState<Boolean>, private val serverUrl: String, private val meshUrl: String,
    private val ctx: Context,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The signer, when present, is told about the new document before the generation changes.
        nativeSigner?.documentStarted()
        // Each started page gets a fresh number. For example, 4 becomes 5, and the first-paint
        // scripts for this page then carry 5.
        paintGeneration.longValue++
        // Only show the loading state while no page has been committed yet.
        loading.value = !hasCommittedPage.value
        // An error from the previous main-frame load is cleared when the new load starts.
        loadError.value = false
        view?.let { started ->
            injectTopInset(started)
            started.injectClipboardShim()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The current counter is read here, so the script carries the generation set by the latest
        // onPageStarted.
        view?.evaluateJavascript(appFirstPaintScript(paintGeneration.longValue), null)
        // The history flags are refreshed both here and in doUpdateVisitedHistory.
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true
        // Re-inject on completion as well as on start.
        view?.let { finished ->
            injectTopInset(finished)
            finished.injectClipboardShim()
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        view?.evaluateJavascript(appFirstPaintScript(paintGeneration.longValue), null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures, such as a missing image, are ignored. Only a main-frame failure
        // shows the error and ends loading.
        if (request?.isForMainFrame == true) {
            loadError.value = true; loading.value = false
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true
    }

    // SSL errors are accepted only for the node's own origins; anything
    // else is cancelled.
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val errorUrl = error?.url
        // A null error or URL counts as foreign, so the handler cancels.
        if (errorUrl != null && isSameNode(serverUrl, meshUrl, errorUrl)) handler?.proceed()
        else handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no URL available, returning false lets WebView handle the load itself.
        val url = request?.url?.toString() ?: return false
        return when {
            // Returning false keeps same-node navigation in this WebView. Any other URL opens
            // externally, and returning true stops the WebView from loading it.
            isSameNode(serverUrl, meshUrl, url) -> false
            else -> { openExternalUrl(ctx, url); true }
        }
    }
}
