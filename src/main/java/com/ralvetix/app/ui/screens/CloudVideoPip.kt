/*
 * Connects a page's video player in a WebView to Android picture-in-picture. A web message
 * listener registered by attach passes JSON requests to receive. receive can arm a session with a
 * clamped aspect ratio, enter picture-in-picture while the fullscreen view is active, and track
 * play state. The play/pause action comes back as a broadcast to the private receiver, which posts
 * a command event through the reply proxy saved when the session was armed. modeChanged, stopped,
 * reset and dispose end or report the session, and rememberCloudVideoPip ties one instance to the
 * activity.
 */
package com.ralvetix.app.ui.screens

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.util.Rational
import android.webkit.WebView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.ralvetix.app.MainActivity

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap

import org.json.JSONObject

class CloudVideoPip(
    private val activity: MainActivity?,
    private val fullscreen: WebViewFullscreen,
) {
    /**
     * A WebView has one binding. Its origins are fixed when the listener is added, while owner can
     * move to a newer instance or be cleared so the listener reaches no instance.
     */
    internal class Binding(val origins: Set<String>, var owner: WeakReference<CloudVideoPip>)

    /**
     * The random suffix makes the broadcast action unique per instance, so each receiver only
     * matches intents built by its own params.
     */
    private val action = "com.ralvetix.app.CLOUD_VIDEO_PIP.${UUID.randomUUID()}"
    private var session: String? = null
    private var reply: JavaScriptReplyProxy? = null
    private var webView: WebView? = null
    private var ratio = Rational(16, 9)
    private var entered = false
    private var playing = false
    private var registered = false
    /**
     * Ignores broadcasts unless in picture-in-picture and carrying the current session. It asks
     * the page for the opposite of the last reported state and leaves playing unchanged until a
     * later state request.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!entered || intent?.action != action ||
                intent.getStringExtra("session") != session
            ) return
            event("command", if (playing) "pause" else "play")
        }
    }

    /**
     * Returns false when activity is null, because a null result compared with true is false.
     */
    private fun supported(): Boolean =
        activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true

    /**
     * Sends nothing once reply is cleared, and postMessage failures are swallowed. Callers must
     * emit events before clearing session and reply.
     */
    private fun event(state: String, command: String? = null) {
        val payload = JSONObject().put("type", "event").put("session", session).put("state", state)
            .apply { command?.let { put("command", it) } }
        runCatching { reply?.postMessage(payload.toString()) }
    }

    private fun params(): PictureInPictureParams {
        // Throws when activity is null. Inside receive this becomes an error response.
        val owner = requireNotNull(activity)
        val intent = Intent(action).setPackage(owner.packageName).putExtra("session", session)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same pending
        // intent's session extra rather than adding another.
        val pending = PendingIntent.getBroadcast(owner, 0, intent, flags)
        val action = RemoteAction(
            Icon.createWithResource(
                owner,
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            ),
            if (playing) "Pause" else "Play",
            if (playing) "Pause video" else "Play video",
            pending,
        )
        // The source rect hint is set only when fullscreen.bounds reports that it filled this
        // rect.
        val bounds = Rect()
        return PictureInPictureParams.Builder()
            .setAspectRatio(ratio)
            .setActions(listOf(action))
            .apply { if (fullscreen.bounds(bounds)) setSourceRectHint(bounds) }
            .build()
    }

    fun attach(view: WebView, allowedUrls: List<String>) {
        // Without web message listener support, or when no allowed URL maps to an origin through
        // cloudVideoOrigin, nothing is registered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        val origins = allowedUrls.mapNotNull(::cloudVideoOrigin).toSet()
        if (origins.isEmpty()) return
        webView = view
        // A view keeps its first listener. With the same origin set, ownership moves to this
        // instance. With a different set, the old owner is cleared and this instance lets go of
        // the view, so that listener forwards to no instance.
        val existing = cloudVideoBindings[view]
        if (existing != null) {
            if (existing.origins != origins) {
                existing.owner.clear()
                webView = null
            } else {
                existing.owner = WeakReference(this)
            }
            return
        }
        val binding = Binding(origins, WeakReference(this))
        cloudVideoBindings[view] = binding
        // The listener captures the binding, not this instance, so it reaches whichever instance
        // currently owns the binding and does nothing once owner is cleared or collected.
        WebViewCompat.addWebMessageListener(
            view,
            "ArchipelagoCloudVideo",
            origins,
        ) { web, message, source, main, proxy ->
            binding.owner.get()?.receive(web, message, source, main, proxy, binding.origins)
        }
    }

    internal fun receive(
        web: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        proxy: JavaScriptReplyProxy,
        origins: Set<String>,
    ) {
        // Only messages from the attached view whose sender passes cloudVideoSenderAllowed are
        // handled. Others get no reply.
        if (web !== webView ||
            !cloudVideoSenderAllowed(web.url, sourceOrigin.toString(), origins, isMainFrame)
        ) return
        val message = runCatching { message.data }.getOrNull() ?: return
        // Payloads over 2048 characters, non-JSON bodies and ids that are not exactly 36
        // characters of lowercase hex digits and dashes are dropped without a reply.
        if (message.length > 2048) return
        val request = runCatching { JSONObject(message) }.getOrNull() ?: return
        val id = request.optString("id")
        if (!id.matches(Regex("[0-9a-f-]{36}"))) return
        // Every accepted request is answered with its id echoed. A failed check or other exception
        // in the when block becomes an error field instead of a result.
        val response = JSONObject().put("id", id)
        runCatching {
            when (request.optString("action")) {
                "capabilities" -> response.put("supported", supported()).put("version", 1)
                "arm" -> {
                    check(supported()) { "Picture-in-picture is unavailable on this device." }
                    check(!entered) { "A video is already in picture-in-picture." }
                    check(session == null) { "A video session is already armed." }
                    val width = request.optInt("width")
                    val height = request.optInt("height")
                    // Example: 1920 by 1080 keeps 1920/1080, while 4000 by 1000 (4:1) is clamped
                    // to 239/100.
                    check(width in 1..16384 && height in 1..16384) {
                        "Video dimensions are not ready."
                    }
                    // Platform PiP accepts only 1:2.39..2.39:1.
                    ratio = Rational(width, height).coerceIn(Rational(100, 239), Rational(239, 100))
                    // The page's id becomes the session, and its proxy becomes the target for
                    // later events. A second arm is refused until release, reset or restore clears
                    // session.
                    session = id
                    reply = proxy
                    playing = request.optBoolean("playing")
                    response.put("session", id)
                }
                "enter" -> {
                    // The page must echo the armed session, and the fullscreen view must be
                    // showing.
                    check(request.optString("session") == session && session != null && fullscreen.isActive) {
                        "Open the selected Cloud video fullscreen first."
                    }
                    val owner = requireNotNull(activity)
                    // The receiver is registered at most once per instance, not exported, and
                    // stays registered until dispose.
                    if (!registered) {
                        ContextCompat.registerReceiver(
                            owner,
                            receiver,
                            IntentFilter(action),
                            ContextCompat.RECEIVER_NOT_EXPORTED,
                        )
                        registered = true
                    }
                    // entered is set here only after the platform accepts the request;
                    // modeChanged(true) also sets it.
                    check(owner.enterPictureInPictureMode(params())) {
                        "Picture-in-picture is disabled or unavailable. Check this app's system setting."
                    }
                    entered = true
                    response.put("active", true)
                }
                "state" -> {
                    check(request.optString("session") == session && session != null) {
                        "Video session changed."
                    }
                    playing = request.optBoolean("playing")
                    // While in picture-in-picture, params are pushed again so the action's icon
                    // and label follow the new play state.
                    if (entered) {
                        activity?.setPictureInPictureParams(params())
                    }
                }
                "release" -> {
                    check(request.optString("session") == session && session != null) {
                        "Video session changed."
                    }
                    reset()
                }
                else -> error("Unsupported Cloud video action.")
            }
        }.onFailure { error ->
            response.put("error", error.message ?: "Picture-in-picture is unavailable.")
        }
        proxy.postMessage(response.toString())
    }

    /**
     * On leaving picture-in-picture, restored is emitted while session and reply are still set,
     * then the session ends and fullscreen hides. A false call while not entered does nothing.
     */
    fun modeChanged(active: Boolean) {
        if (active) {
            entered = true
            event("entered")
        } else if (entered) {
            entered = false
            event("restored")
            session = null
            reply = null
            fullscreen.hide()
        }
    }

    /**
     * Only notifies the page; session, reply and entered are kept.
     */
    fun stopped() {
        if (entered) {
            event("command", "pause")
            event("closed")
        }
    }

    /**
     * Events go out first because event reads session and reply; entered is left as it was.
     */
    fun reset() {
        event("command", "pause")
        event("closed")
        session = null
        reply = null
        fullscreen.hide()
    }

    /**
     * Clears the shared binding only if this instance still owns it, so a newer owner of the same
     * view keeps receiving messages.
     */
    fun dispose() {
        reset()
        if (registered) runCatching { activity?.unregisterReceiver(receiver) }
        registered = false
        webView?.let { view ->
            cloudVideoBindings[view]?.takeIf { it.owner.get() === this }?.owner?.clear()
        }
        webView = null
    }

    companion object {
        /**
         * Shared by all instances and keyed weakly by view, so each WebView reuses one listener
         * and its entry can drop once the view is collected.
         */
        private val cloudVideoBindings = WeakHashMap<WebView, Binding>()
    }
}

/**
 * Walks the ContextWrapper chain to the activity. The identity check stops a wrapper whose base is
 * itself from recursing forever.
 */
private fun Context.pipActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.takeIf { it !== this }?.pipActivity()
    else -> null
}

/**
 * A new instance is made when the activity or fullscreen changes. On dispose, the activity's field
 * is cleared only if it still points at this instance, and then the instance is disposed.
 */
@Composable
fun rememberCloudVideoPip(fullscreen: WebViewFullscreen): CloudVideoPip {
    val owner = LocalContext.current.pipActivity()
    val pip = remember(owner, fullscreen) { CloudVideoPip(owner, fullscreen) }
    DisposableEffect(pip) {
        owner?.cloudVideoPip = pip
        onDispose {
            if (owner != null && owner.cloudVideoPip == pip) owner.cloudVideoPip = null
            pip.dispose()
        }
    }
    return pip
}
