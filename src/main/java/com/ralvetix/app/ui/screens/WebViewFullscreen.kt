package com.ralvetix.app.ui.screens

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shows a page's fullscreen view (a video, say) over everything in [container] until it is left. */
class WebViewFullscreen(private val container: ViewGroup) {
    private var view by mutableStateOf<View?>(null)
    private var callback: WebChromeClient.CustomViewCallback? = null

    val isActive: Boolean get() = view != null

    fun show(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        hide()
        container.addView(view ?: return, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.view = view
        this.callback = callback
    }

    /** Removes the view and tells the page that fullscreen has ended. */
    fun hide() {
        val shown = view ?: return
        view = null
        container.removeView(shown)
        callback?.onCustomViewHidden()
        callback = null
    }

    /** The shown view's bounds on screen, for the picture-in-picture source; false when none is shown. */
    fun bounds(rect: Rect): Boolean = view?.getGlobalVisibleRect(rect) == true
}
