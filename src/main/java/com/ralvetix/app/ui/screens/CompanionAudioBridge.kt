package com.ralvetix.app.ui.screens

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.ralvetix.app.ui.screens.CompanionAudioDiagnostics.Event
import com.ralvetix.app.ui.screens.CompanionAudioDiagnostics.record
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Receives the dashboard page's playback state, keeps the current session and mirrors it in
 * CompanionAudioService; the notification's controls go back to the page through the reply proxy.
 */
object CompanionAudioBridge {
    private const val LISTENER = "ArchipelagoCompanionAudio"
    /** Artwork (up to 90,000 characters) plus a 512-character title and the other fields. */
    private const val MAX_MESSAGE = 96 * 1024
    /** A session whose page sends no state for this long is released. */
    private const val HEARTBEAT_MS = 30_000L

    internal var state: CompanionAudioState? = null
        private set

    private var webView: WeakReference<WebView>? = null
    private var context: Context? = null
    private var origins: Set<String> = emptySet()
    private var reply: JavaScriptReplyProxy? = null
    /** Ended sessions and their last sequence; only a later sequence starts that session again. */
    private val retired = HashMap<String, Long>()
    private val handler = Handler(Looper.getMainLooper())
    private val expire = Runnable {
        record(Event.HEARTBEAT_EXPIRED)
        state?.let { retired[it.session] = it.sequence }
        endSession()
    }

    /**
     * Listens to the dashboard WebView for states sent by pages at the node's origins (allowedUrls,
     * normalized like cloudVideoOrigin). Called again with changed origins, it replaces the listener.
     */
    fun attach(view: WebView, allowedUrls: List<String>) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            record(Event.BRIDGE_UNSUPPORTED)
            return
        }
        val rebound = webView?.get() === view
        if (!bind(view, allowedUrls)) return
        // A listener name is registered once per view, so changed origins replace the old one.
        if (rebound) WebViewCompat.removeWebMessageListener(view, LISTENER)
        WebViewCompat.addWebMessageListener(view, LISTENER, origins, ::receive)
        record(Event.BRIDGE_ATTACHED)
    }

    /** Points the bridge at the view and its origins; false when there is nothing new to listen for. */
    internal fun bind(view: WebView, allowedUrls: List<String>): Boolean {
        val allowed = allowedUrls.mapNotNull(::cloudVideoOrigin).toSet()
        if (allowed.isEmpty()) {
            record(Event.NO_APPROVED_ORIGIN)
            return false
        }
        if (webView?.get() === view) {
            if (allowed == origins) return false
            record(Event.ORIGIN_CHANGED)
        }
        webView = WeakReference(view)
        context = view.context.applicationContext
        origins = allowed
        return true
    }

    /** The message listener: one message from a page. */
    internal fun receive(
        web: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        proxy: JavaScriptReplyProxy,
    ) {
        record(Event.MESSAGE_RECEIVED)
        if (web !== webView?.get() ||
            !cloudVideoSenderAllowed(web.url, sourceOrigin.toString(), origins, isMainFrame)
        ) {
            record(Event.SENDER_REJECTED)
            return
        }
        // An array buffer has no string data and counts as invalid JSON.
        val text = runCatching { message.data }.getOrNull().orEmpty()
        if (text.length > MAX_MESSAGE) {
            record(Event.MESSAGE_TOO_LARGE)
            return
        }
        val json = runCatching { JSONObject(text) }.getOrElse {
            record(Event.INVALID_JSON)
            return
        }
        val next = runCatching { CompanionAudioState.parse(json) }.getOrElse {
            record(Event.INVALID_STATE)
            return
        }
        val current = state
        val ended = retired[next.session]
        when {
            ended != null && next.sequence <= ended -> record(Event.RETIRED_SESSION)
            current != null && current.session == next.session && next.sequence <= current.sequence ->
                record(Event.STALE_STATE)
            // A paused page with no session has nothing to show.
            current == null && !next.playing -> record(Event.IDLE_STATE)
            else -> {
                record(Event.STATE_ACCEPTED)
                retired.remove(next.session)
                // A new session replaces the current one, whose late states are then dropped.
                if (current != null && current.session != next.session) {
                    retired[current.session] = current.sequence
                }
                state = next
                reply = proxy
                handler.removeCallbacks(expire)
                handler.postDelayed(expire, HEARTBEAT_MS)
                show()
            }
        }
    }

    private fun show() {
        CompanionAudioService.instance?.let {
            it.update()
            return
        }
        val context = context ?: return
        record(Event.SERVICE_REQUESTED)
        try {
            ContextCompat.startForegroundService(context, Intent(context, CompanionAudioService::class.java))
        } catch (e: RuntimeException) {
            record(startFailure(e))
        }
    }

    /** Sends a notification control ("play", "pause", "previous", "next", "shuffle") to the page. */
    internal fun command(name: String) {
        val current = state ?: return
        val payload = JSONObject().put("version", 1).put("action", "command")
            .put("session", current.session).put("command", name)
        runCatching { reply?.postMessage(payload.toString()) }
    }

    /** The page in view is going (a new page starts loading): its session ends with it. */
    fun release(view: WebView) {
        if (view !== webView?.get()) return
        record(Event.PAGE_RELEASED)
        // The next document numbers its states afresh.
        retired.clear()
        endSession()
    }

    private fun endSession() {
        handler.removeCallbacks(expire)
        if (state == null) return
        record(Event.SESSION_RELEASED)
        state = null
        reply = null
        CompanionAudioService.instance?.finish()
    }

    internal fun startFailure(e: RuntimeException): Event = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException ->
            Event.SERVICE_BACKGROUND_START_DENIED
        e is SecurityException -> Event.SERVICE_PERMISSION_DENIED
        else -> Event.SERVICE_REQUEST_FAILED
    }
}
