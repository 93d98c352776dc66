package com.ralvetix.app.ui.screens

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * The kiosk: the dashboard's WebView and the hooks its page drives through [QrBridge]. The WebView
 * outlives the screen's composition (a trip to remote input, a rotation) so the page and its audio
 * carry on; it is released when another node needs the kiosk, on log out, and when the activity
 * finishes ([finishKioskActivity]).
 */
object KioskWebView {
    var onQrOpen: () -> Unit = NoOpAction
    var onQrClose: () -> Unit = NoOpAction
    var onQrStatus: (message: String, isError: Boolean) -> Unit = { _, _ -> }

    private var view: WebView? = null
    private var viewKey: String? = null

    /**
     * The kiosk WebView for the node [key] (StartUrlCache.key), moved onto [context]; a new one from
     * [create] unless the one kept is for the same node. The second value is true when it is new, or
     * kept without a page: its screen went before loading one (a pair link replaced that screen).
     */
    internal fun obtain(context: Context, key: String, create: (Context) -> WebView): Pair<WebView, Boolean> {
        view?.takeIf { viewKey == key }?.let { kept ->
            (kept.context as MutableContextWrapper).baseContext = context
            (kept.parent as? ViewGroup)?.removeView(kept)
            return kept to (kept.url == null)
        }
        release()
        return create(MutableContextWrapper(context)).also { view = it; viewKey = key } to true
    }

    /** Destroys the kiosk WebView, if there is one. */
    fun release() {
        val kept = view ?: return
        view = null
        viewKey = null
        (kept.parent as? ViewGroup)?.removeView(kept)
        CompanionAudioBridge.release(kept)
        StopAndDestroyWebView(kept)
    }
}

/** The activity is finishing: the kiosk WebView goes and the page's hooks are unhooked. */
fun finishKioskActivity() {
    KioskWebView.release()
    KioskWebView.onQrOpen = NoOpAction
    KioskWebView.onQrClose = NoOpAction
    KioskWebView.onQrStatus = { _, _ -> }
}
