// Stand-in for the WebView APK's class loader: Robolectric's WebView has none, so androidx.webkit
// finds no glue and reports no features. This shadow hands it the test class loader, where the glue
// stand-in lives, and paints each page at once (a visual state callback completes on the next loop).
// androidx.webkit keeps its first answer for a whole Robolectric sandbox, so tests that need it run
// in a sandbox of their own: @Config(shadows = [ShadowWebViewWithGlue::class],
// instrumentedPackages = ["org.chromium.support_lib_glue"]).
package com.ralvetix.stubs.webview

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWebViewWithGlue : ShadowWebView() {
    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = ShadowWebViewWithGlue::class.java.classLoader!!
    }
}
