// Stand-in for the WebView APK's support-library glue (org.chromium.support_lib_glue), which
// androidx.webkit loads through WebView's class loader and which Robolectric has no WebView APK for.
// It serves web message listeners only: it keeps the listeners registered on each WebView and hands
// them the messages a page posts (see com.ralvetix.stubs.webview.WebPages).
package org.chromium.support_lib_glue

import android.webkit.WebView
import com.ralvetix.stubs.webview.WebPages
import java.lang.reflect.InvocationHandler

object SupportLibReflectionUtil {
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, args ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER")
            "createWebView" -> provider(args[0] as WebView)
            else -> throw UnsupportedOperationException(method.name)
        }
    }

    private fun provider(view: WebView) = InvocationHandler { _, method, args ->
        val listeners = WebPages.listeners(view)
        @Suppress("UNCHECKED_CAST")
        when (method.name) {
            "addWebMessageListener" ->
                listeners[args[0] as String] = WebPages.Listener((args[1] as Array<String>).toSet(), args[2] as InvocationHandler)
            "removeWebMessageListener" -> listeners.remove(args[0] as String)
            else -> throw UnsupportedOperationException(method.name)
        }
        null
    }
}
