package com.ralvetix.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.ralvetix.app.ui.components.prewarmQrScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// WebViewClient for the kiosk WebView: load lifecycle, mesh fallback, load recovery
// and outbound-URL routing.
class KioskWebViewClient(
    private val cloudPip: CloudVideoPip,
    private val loadRecovery: WebLoadRecovery,
    private val recoveryJob: MutableState<Job?>,
    private val isLoading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val kioskCanGoBack: MutableState<Boolean>,
    private val serverUrl: String,
    private val meshFallbackUrl: String?,
    private val serverPassword: String,
    private val recoveringLoad: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val triedMeshFallback: MutableState<Boolean>,
    private val appContext: Context,
    private val context: Context,
    private val inAppLaunch: MutableState<InAppLaunch?>,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Release the previous page's audio bridge and reset the PiP state.
        CompanionAudioBridge.release(view ?: return)
        cloudPip.reset()
        recoveryJob.value?.cancel()
        loadRecovery.started(url)
        isLoading.value = true
        hasError.value = false
        view.tag = null
        // Inject the clipboard shim as early as possible; it is injected again once the page finishes.
        view.injectClipboardShim()
    }

    // Track whether the WebView has history to step back through.
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        kioskCanGoBack.value = view?.canGoBack() == true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Ignore finishes that the load recovery does not accept.
        if (!loadRecovery.finished(url)) return
        recoveryJob.value?.cancel()
        recoveringLoad.value = false
        hasError.value = false
        isLoading.value = false
        kioskCanGoBack.value = view?.canGoBack() == true
        view?.injectSafeAreaVars(force = true)
        view?.injectClipboardShim()
        // Warm up the QR scanner once the page is up.
        view?.context?.applicationContext?.let { prewarmQrScanner(it) }
        // Auto-login on server pages (incl. mesh fallback)
        val isServerOrNodePage = url != null && (
            url.isUnder(serverUrl) ||
            (meshFallbackUrl != null && url.isUnder(meshFallbackUrl))
        )
        if (serverPassword.isNotBlank() && isServerOrNodePage) {
            view?.evaluateJavascript(buildAutoLoginScript(serverPassword), null)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame != true) return
        if (meshFallbackUrl != null && !triedMeshFallback.value && request.url?.toString()?.startsWith(meshFallbackUrl) != true) {
            triedMeshFallback.value = true
            isLoading.value = true
            view?.loadUrl(meshFallbackUrl)
            return
        }
        val action = loadRecovery.failed(
            request.url?.toString(),
            request.method,
            error?.errorCode in setOf(
                ERROR_HOST_LOOKUP,
                ERROR_CONNECT,
                ERROR_IO,
                ERROR_TIMEOUT,
            ),
        )
        if (action == WebLoadRecovery.Action.IGNORE) return
        recoveryJob.value?.cancel()
        recoveringLoad.value = true
        isLoading.value = true
        recoveryJob.value = scope.launch {
            delay(if (action == WebLoadRecovery.Action.RETRY) 3_000 else 2_000)
            // Retry the failed URL, otherwise fall back to the error state.
            if (action == WebLoadRecovery.Action.RETRY && view != null) {
                view.loadUrl(request.url.toString())
            } else {
                recoveringLoad.value = false
                hasError.value = true
                isLoading.value = false
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (view != null && errorResponse?.statusCode == 404 && request?.isForMainFrame == true && !triedMeshFallback.value && meshFallbackUrl != null) {
            val original = request.url.toString()
            val fallback = meshHttpFallbackUrl(serverUrl, meshFallbackUrl, original) ?: return
            triedMeshFallback.value = true
            isLoading.value = true
            // Remember the mesh URL as the working start path.
            StartUrlCache.put(appContext, StartUrlCache.key(serverUrl, meshFallbackUrl), meshFallbackUrl)
            view.loadUrl(fallback)
        }
    }

    // Only SSL errors for this node's own origins are accepted; all others are cancelled.
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val requestUrl = error?.url
        val isOwnNode = requestUrl != null && isSameNode(serverUrl, meshFallbackUrl, requestUrl)
        if (isOwnNode) handler?.proceed() else handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // This node's own origins stay in the WebView; everything else is routed out.
        if (url.isUnder(serverUrl)) return false
        if (meshFallbackUrl != null && url.isUnder(meshFallbackUrl)) return false
        routeOutbound(context, serverUrl, meshFallbackUrl, inAppLaunch, url)
        return true
    }
}

/** True when this URL is [base] itself or a page below it; a longer host name or port that only begins with it is not. */
private fun String.isUnder(base: String) = this == base || startsWith(base.trimEnd('/') + "/")
