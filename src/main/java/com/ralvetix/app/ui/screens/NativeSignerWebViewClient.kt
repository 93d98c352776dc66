/*
 * Guards the WebView page used by the native signer. Any navigation after the first page start
 * cancels the signer with a message shown to the user. So does a broker-disallowed URL, a
 * main-frame load or HTTP error, or a rejected SSL error. Broker checks go through
 * signer.binding.allowsBroker, using the binding's broker origin in main-frame mode. When the page
 * finishes, safe-area variables are injected and a script sizes the signer layout to the visible
 * viewport.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class NativeSignerWebViewClient(private val signer: NativeSignerBridge) : WebViewClient() {
    /**
     * The flag is false until the first page start and stays true afterwards, so every later start
     * counts as a navigation.
     */
    private var started = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Any second navigation, or a URL the broker binding doesn't allow,
        // cancels the signer.
        if (started || !signer.binding.allowsBroker(url, signer.binding.brokerOrigin, mainFrame = true)) {
            // No return follows, so started is set even when the first start is cancelled.
            signer.cancel("The signing page navigated. Please try again.")
        }
        started = true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Safe-area variables are injected first. The sizing script then guards itself with a
        // window flag, so a repeated finish adds no second style tag or duplicate resize
        // listeners. The height is the larger of visualViewport height and innerHeight: 640 and
        // 700 give 700px. A zero height leaves the variable unset.
        view?.injectSafeAreaVars(forceVisualViewport = true)
        // Size the signer page to the visible viewport height through a
        // CSS variable that follows resizes.
        view?.evaluateJavascript(
            """(function(){
                                  if (window.__archipelagoNativeSignerSized) return;
                                  window.__archipelagoNativeSignerSized = true;
                                  var style = document.createElement('style');
                                  style.textContent = 'html.nostr-signer-route, html.nostr-signer-route body, html.nostr-signer-route #app { min-height: var(--native-signer-height) !important; } html.nostr-signer-route main[aria-label="Archipelago Nostr signer"] { height: var(--native-signer-height) !important; }';
                                  document.head.appendChild(style);
                                  function size() {
                                    var height = Math.max(window.visualViewport && window.visualViewport.height || 0, window.innerHeight || 0);
                                    if (height > 0) document.documentElement.style.setProperty('--native-signer-height', height + 'px');
                                  }
                                  window.addEventListener('resize', size);
                                  if (window.visualViewport) window.visualViewport.addEventListener('resize', size);
                                  size();
                                })();""",
            null,
        )
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // Every main-frame navigation is rejected and cancels the signer.
        if (request?.isForMainFrame == true) {
            signer.cancel("The signing page navigated. Please sign in to your node again.")
            // Returning true stops the WebView from loading the new URL.
            return true
        }
        // Subframe navigations return false and load normally without cancelling.
        return false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        if (request?.isForMainFrame == true) {
            // Only main-frame failures cancel here. Subresource errors leave the signer running.
            signer.cancel("Node signer unavailable. Please try again.")
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (request?.isForMainFrame == true) {
            // An HTTP error status on the main document, such as 404 or 500, cancels the same way.
            signer.cancel("Node signer unavailable. Please try again.")
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        // SSL errors are accepted only for URLs the broker binding allows;
        // otherwise the request is cancelled along with the signer.
        if (signer.binding.allowsBroker(error?.url, signer.binding.brokerOrigin, mainFrame = true)) handler?.proceed()
        else {
            handler?.cancel()
            signer.cancel("The node signing connection failed.")
        }
    }
}
