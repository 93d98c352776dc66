package com.ralvetix.app.network

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Keyboard, mouse and gamepad input to the node over one WebSocket at `<origin>/input`.
 *
 * JSON text messages. Phone to node: `auth` {password} first, then `key` {key}, `move` {dx, dy},
 * `click` {button}, `scroll` {amount} and `player` {id}. Node to phone: `auth` {ok} (a refused
 * password is followed by a close) and `open` {url}, a URL for the phone to open.
 */
class InputWebSocket(private val scope: CoroutineScope) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    @Volatile private var socket: WebSocket? = null

    /**
     * The listener of the live connection, set before its socket opens; callbacks reaching any other
     * (closed or replaced) listener are ignored. Taken with compareAndSet so one end is reported once.
     */
    private val live = AtomicReference<Listener?>(null)

    @Volatile private var playerId = 0

    /** Receives the node's `open` URLs, on the scope's thread. */
    @Volatile var onExternalOpen: ((String) -> Unit)? = null

    /** [url] is the node's http(s) origin (ServerEntry.toUrl()); the socket goes to its ws(s) twin. */
    fun connect(url: String, password: String) {
        socket?.close(1000, null)
        val listener = Listener()
        live.set(listener)
        _state.value = ConnectionState.CONNECTING
        // "http://h" -> "ws://h", "https://h" -> "wss://h", as ServerEntry.toWsUrl().
        val request = Request.Builder().url("ws" + url.removePrefix("http") + "/input").build()
        val ws = client.newWebSocket(request, listener)
        socket = ws
        // Queued ahead of any input sent while the socket is still opening.
        ws.send(JSONObject().put("type", "auth").put("password", password).toString())
    }

    fun disconnect() {
        live.set(null)
        socket?.close(1000, null)
        socket = null
        _state.value = ConnectionState.DISCONNECTED
    }

    fun sendKey(name: String) = send(JSONObject().put("type", "key").put("key", name))

    fun sendMouseMove(dx: Int, dy: Int) =
        send(JSONObject().put("type", "move").put("dx", dx).put("dy", dy))

    fun sendClick(button: Int) = send(JSONObject().put("type", "click").put("button", button))

    fun sendScroll(amount: Int) = send(JSONObject().put("type", "scroll").put("amount", amount))

    /** Kept, so a reconnected socket tells the node the same player. */
    fun setPlayerId(id: Int) {
        playerId = id
        send(playerMessage())
    }

    private fun playerMessage() = JSONObject().put("type", "player").put("id", playerId)

    private fun send(message: JSONObject) {
        socket?.send(message.toString())
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (message.optString("type")) {
                "auth" -> if (!message.optBoolean("ok")) {
                    end(ConnectionState.AUTH_FAILED)
                } else if (live.get() === this) {
                    if (playerId != 0) webSocket.send(playerMessage().toString())
                    _state.value = ConnectionState.CONNECTED
                }
                "open" -> {
                    val url = message.optString("url")
                    if (url.isNotBlank() && live.get() === this) scope.launch { onExternalOpen?.invoke(url) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            end(ConnectionState.DISCONNECTED)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            end(ConnectionState.ERROR)

        private fun end(state: ConnectionState) {
            if (live.compareAndSet(this, null)) _state.value = state
        }
    }
}
