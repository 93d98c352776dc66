/*
 * Relays signing messages between an app WebView and a broker WebView, each through a web message
 * listener limited to one origin and checked again by the binding. App requests are validated and
 * tracked in pending. Each is then sent to the broker, or held in a queue until the broker
 * finishes the init handshake. A timeout cancels everything when no reply arrives in time. Broker
 * replies are matched against pending and posted to the app through the last reply proxy taken
 * from it. cancel resets all handshake state and rotates session, so broker listeners bound to an
 * older session ignore later messages.
 */
package com.ralvetix.app.ui.screens

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.util.UUID

class NativeSignerBridge(
    val binding: NativeSignerBinding,
) {
    /**
     * Keeps the original id value, string or number, so an error reply echoes it unchanged, along
     * with the response type to answer with.
     */
    private data class Pending(val id: Any, val responseType: String)

    var active by mutableStateOf(false)
        private set

    var visible by mutableStateOf(false)
        private set

    /**
     * Session token that attachBroker captures and each cancel replaces.
     */
    var session by mutableStateOf(UUID.randomUUID().toString())
        private set

    private var app: WebView? = null
    private var appReply: JavaScriptReplyProxy? = null
    private var broker: WebView? = null
    private var brokerReply: JavaScriptReplyProxy? = null
    /**
     * initSent marks that signer-init went to the broker, and initialized marks that the broker
     * confirmed it for this session. Requests pass straight through only once initialized is set.
     */
    private var initSent = false
    private var initialized = false
    private var identityPending = false
    private var disposed = false
    /**
     * Raw app messages held until initialization. The listener cancels everything rather than let
     * this grow past 16.
     */
    private val queued = ArrayDeque<String>()
    /**
     * Keyed "responseType:id", for example nostr-response:7. Insertion order means cancel answers
     * requests in the order they arrived.
     */
    private val pending = linkedMapOf<String, Pending>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Rescheduled on each accepted app request, so the deadline counts from the latest request,
     * not the first.
     */
    private val timeout = Runnable {
        cancel("Node signing timed out. Try again; do not repeat a dispatched payment.")
    }

    fun attachApp(view: WebView) {
        // Without listener support nothing is registered and app stays null.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        app = view
        WebViewCompat.addWebMessageListener(
            view,
            "ArchipelagoSigner",
            setOf(binding.appOrigin),
            WebViewCompat.WebMessageListener { web, message, origin, mainFrame, reply ->
                if (disposed || web !== app) return@WebMessageListener
                // web !== app on the line above drops messages from a WebView that a later
                // attachApp replaced.
                if (!binding.allowsApp(web.url, origin.toString(), mainFrame)) return@WebMessageListener
                if (message.type != WebMessageCompat.TYPE_STRING) return@WebMessageListener
                val raw = message.data ?: return@WebMessageListener
                // Messages over 128 KiB are dropped silently, with no error reply.
                if (raw.length > 128 * 1024) return@WebMessageListener
                val json = runCatching { JSONObject(raw) }.getOrNull() ?: return@WebMessageListener
                val type = json.optString("type")
                if (type !in requestTypes) return@WebMessageListener
                // The reply proxy of the latest accepted message becomes the target of every later
                // sendApp.
                appReply = reply
                val responseType = responseFor[type]
                if (responseType != null) {
                    val id = json.opt("id") ?: return@WebMessageListener
                    if (id !is String && id !is Number) return@WebMessageListener
                    // The id must render to 1..128 characters. A numeric 7 and the string "7"
                    // build the same key, so they count as duplicates.
                    if (id.toString().length !in 1..128) return@WebMessageListener
                    val key = "$responseType:$id"
                    // A rental cancel action is forwarded even when its key is already pending or
                    // 16 are pending, and it adds no new entry.
                    val cancellation = type == "archipelago-rental-request" &&
                        json.optString("action") == "cancel"
                    if (!cancellation && (key in pending || pending.size >= 16)) {
                        sendApp(
                            JSONObject()
                                .put("type", responseType)
                                .put("id", id)
                                .put("error", "A signing request is already pending or the queue is full.")
                                .toString(),
                        )
                        return@WebMessageListener
                    }
                    if (!cancellation) pending[key] = Pending(id, responseType)
                } else if (type == "archipelago:signer-select-identity") {
                    identityPending = true
                }
                // Queue overflow cancels the whole session, not just this request. The request
                // just added to pending also gets the error reply.
                if (queued.size >= 16) {
                    cancel("Too many pending signing requests. Try again.")
                    return@WebMessageListener
                }
                active = true
                val method = json.optString("method")
                // getPublicKey and getRelays reads leave the broker UI hidden. Every other request
                // makes it visible.
                val publicKeyRead = type == "nostr-request" &&
                    method in setOf("getPublicKey", "getRelays")
                if (!publicKeyRead) visible = true
                handler.removeCallbacks(timeout)
                val ownedSettlement = type.startsWith("archipelago-rental") ||
                    type.startsWith("archipelago-media")
                // Rental and media types get 180 s before the timeout fires, and all others get 35
                // s.
                handler.postDelayed(timeout, if (ownedSettlement) 180_000L else 35_000L)
                if (initialized) sendBroker(raw) else queued.addLast(raw)
            },
        )
    }

    fun attachBroker(view: WebView) {
        // After cancel rotates session, this listener stays registered but ignores everything, so
        // a fresh attachBroker is needed.
        val generation = session
        broker = view
        WebViewCompat.addWebMessageListener(
            view,
            "ArchipelagoSignerHost",
            setOf(binding.brokerOrigin),
            WebViewCompat.WebMessageListener { web, message, origin, mainFrame, reply ->
                if (disposed || generation != session || web !== broker) return@WebMessageListener
                if (!binding.allowsBroker(web.url, origin.toString(), mainFrame)) return@WebMessageListener
                if (message.type != WebMessageCompat.TYPE_STRING) return@WebMessageListener
                val raw = message.data ?: return@WebMessageListener
                if (raw.length > 256 * 1024) return@WebMessageListener
                val json = runCatching { JSONObject(raw) }.getOrNull() ?: return@WebMessageListener
                when (json.optString("type")) {
                    "archipelago:signer-ready" -> {
                        // Only the first ready message per session is answered, and its reply
                        // proxy serves all later sendBroker calls.
                        if (initSent) return@WebMessageListener
                        brokerReply = reply
                        initSent = true
                        sendBroker(
                            JSONObject()
                                .put("type", "archipelago:signer-init")
                                .put("appId", binding.appId)
                                .put("appName", binding.appName)
                                .put("appOrigin", binding.appOrigin)
                                .put("session", generation)
                                .toString(),
                        )
                    }

                    "archipelago:signer-initialized" -> {
                        // The acknowledgement must echo the session sent in init. After that,
                        // queued requests are flushed in FIFO order.
                        if (!initSent || initialized || json.optString("session") != generation) return@WebMessageListener
                        initialized = true
                        while (queued.isNotEmpty()) sendBroker(queued.removeFirst())
                    }

                    "archipelago:signer-show" -> if (initSent) visible = true
                    "archipelago:signer-hide" -> {
                        if (!initialized) return@WebMessageListener
                        visible = false
                        // Hiding clears the timeout only when no tracked request or identity
                        // selection is outstanding; otherwise the deadline keeps running.
                        if (pending.isEmpty() && !identityPending) {
                            handler.removeCallbacks(timeout)
                        }
                    }

                    in responseTypes -> {
                        if (!initSent) return@WebMessageListener
                        val responseType = json.optString("type")
                        if (responseType == "archipelago:signer-identity" ||
                            responseType == "archipelago:signer-identity-cancelled"
                        ) {
                            identityPending = false
                        } else if (responseType.endsWith("-response")) {
                            // Keys match those built in attachApp, and a response whose id is
                            // unknown or already answered is dropped. Progress messages skip this
                            // branch and pass through without removing the entry.
                            val id = "$responseType:${json.opt("id")}"
                            if (pending.remove(id) == null) return@WebMessageListener
                        }
                        sendApp(raw)
                    }

                    else -> return@WebMessageListener
                }
            },
        )
    }

    private fun sendApp(raw: String) {
        // Posts only when binding.allowsApp accepts the app WebView's current URL as a main frame.
        // Any exception from postMessage is swallowed.
        if (disposed || !binding.allowsApp(app?.url, binding.appOrigin, mainFrame = true)) return
        runCatching { appReply?.postMessage(raw) }
    }

    private fun sendBroker(raw: String) {
        if (disposed || !binding.allowsBroker(broker?.url, binding.brokerOrigin, mainFrame = true)) return
        runCatching { brokerReply?.postMessage(raw) }
    }

    fun documentStarted() {
        cancel("App navigation cancelled the pending signing request.")
    }

    /**
     * Tells the broker only if it confirmed init, fails every pending request to the app with the
     * reason, and answers an open identity selection. broker is cleared but app is kept, so the
     * app listener stays live while the broker needs reattaching.
     */
    fun cancel(reason: String = "Signing cancelled.") {
        if (initialized) {
            sendBroker(
                JSONObject()
                    .put("type", "archipelago:signer-cancel")
                    .put("session", session)
                    .toString(),
            )
        }
        pending.values.forEach { request ->
            sendApp(
                JSONObject()
                    .put("type", request.responseType)
                    .put("id", request.id)
                    .put("error", reason)
                    .toString(),
            )
        }
        if (identityPending) {
            sendApp(JSONObject().put("type", "archipelago:signer-identity-cancelled").toString())
        }
        // The replies above go out before appReply and brokerReply are nulled below. In the
        // opposite order they would do nothing.
        pending.clear()
        queued.clear()
        identityPending = false
        handler.removeCallbacks(timeout)
        initialized = false
        initSent = false
        appReply = null
        brokerReply = null
        broker = null
        visible = false
        active = false
        session = UUID.randomUUID().toString()
    }

    fun dispose() {
        // cancel runs while disposed is still false, because both send helpers return early once
        // it is set.
        cancel()
        disposed = true
        // Only the app listener is removed here; broker is already null after cancel.
        app?.let { current ->
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(current, "ArchipelagoSigner")
            }
        }
        app = null
    }

    companion object {
        /**
         * Request types that expect a reply keyed by id, mapped to their reply type.
         */
        private val responseFor = mapOf(
            "nostr-request" to "nostr-response",
            "archipelago-rental-request" to "archipelago-rental-response",
            "archipelago-media-registration-request" to "archipelago-media-registration-response",
        )
        private val requestTypes = responseFor.keys + setOf(
            "archipelago:signer-select-identity",
            "archipelago:signer-clear-session",
        )
        /**
         * Broker message types forwarded to the app. Progress types pass through without clearing
         * pending.
         */
        private val responseTypes = responseFor.values + setOf(
            "archipelago:signer-identity",
            "archipelago:signer-identity-cancelled",
            "archipelago-rental-progress",
            "archipelago-media-registration-progress",
        )
    }
}
