// Stand-in for the pages inside a WebView, for the WebView glue stand-in
// (org.chromium.support_lib_glue): a page posts a message to a listener object the app registered,
// as window.<name>.postMessage would, and the replies the app sends back to that page are kept.
package com.ralvetix.stubs.webview

import android.net.Uri
import android.webkit.WebView
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable

object WebPages {
    class Listener(val originRules: Set<String>, val handler: InvocationHandler) {
        val replies = mutableListOf<String>()
        private var peer: Any? = null
        /** The page's end of the reply channel, one per listener as in a page's frame. */
        val replyProxy = InvocationHandler { _, method, args ->
            when (method.name) {
                "postMessage" -> replies.add(args[0] as String)
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                else -> throw UnsupportedOperationException(method.name)
            }
        }
    }

    private val views = WeakHashMap<WebView, MutableMap<String, Listener>>()

    fun listeners(view: WebView): MutableMap<String, Listener> = views.getOrPut(view) { mutableMapOf() }

    /**
     * A page at [origin] in [view] posts [data] to window.[name]. Returns the replies that page has had
     * so far (the list keeps filling), or null when no listener of that name admits the origin.
     */
    fun post(view: WebView, name: String, origin: String, data: String, mainFrame: Boolean = true): List<String>? {
        val listener = listeners(view)[name]?.takeIf { "*" in it.originRules || origin in it.originRules } ?: return null
        val message = InvocationHandler { _, method, _ ->
            when (method.name) {
                "getData" -> data
                "getPorts" -> emptyArray<InvocationHandler>()
                "getSupportedFeatures" -> emptyArray<String>()
                else -> throw UnsupportedOperationException(method.name)
            }
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
            .onPostMessage(view, message, Uri.parse(origin), mainFrame, listener.replyProxy)
        return listener.replies
    }
}
