/*
 * Stand-in for a Nostr relay: the meeting point of the app's NIP-46 remote signer (BunkerManager)
 * and its web client, which cannot be had here. A small NIP-01 relay over WebSocket (MockWebServer's
 * upgrade), listening on 127.0.0.1 only: EVENT is stored, answered with OK and fanned out to the
 * open subscriptions it matches; REQ replays the stored matches and then EOSE; CLOSE ends a
 * subscription. Filters: kinds, #p and since. It keeps no events past its own life.
 */
package com.ralvetix.stubs.relay

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class NostrRelay : AutoCloseable {
    private val server = MockWebServer()
    private val events = mutableListOf<JSONObject>()
    /** Open subscriptions: (socket, subscription id) to its filters. */
    private val subscriptions = LinkedHashMap<Pair<WebSocket, String>, List<JSONObject>>()

    /** The address clients connect to, e.g. ws://127.0.0.1:40123. */
    val url: String get() = "ws://127.0.0.1:${server.port}"

    fun start(): NostrRelay {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = try { JSONArray(text) } catch (_: Exception) { return notice(webSocket, "not JSON") }
            handle(webSocket, message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    @Synchronized
    private fun handle(socket: WebSocket, message: JSONArray) {
        when (message.optString(0)) {
            "EVENT" -> {
                val event = message.optJSONObject(1) ?: return notice(socket, "EVENT without an event")
                events += event
                socket.send(JSONArray().put("OK").put(event.optString("id")).put(true).put("").toString())
                subscriptions.forEach { (key, filters) ->
                    if (filters.any { matches(it, event) }) key.first.send(eventFrame(key.second, event))
                }
            }
            "REQ" -> {
                val id = message.optString(1)
                val filters = (2 until message.length()).mapNotNull { message.optJSONObject(it) }
                subscriptions[socket to id] = filters
                events.filter { e -> filters.any { matches(it, e) } }.forEach { socket.send(eventFrame(id, it)) }
                socket.send(JSONArray().put("EOSE").put(id).toString())
            }
            "CLOSE" -> subscriptions.remove(socket to message.optString(1))
            else -> notice(socket, "unknown message")
        }
    }

    @Synchronized
    private fun drop(socket: WebSocket) {
        subscriptions.keys.removeAll { it.first == socket }
    }

    private fun notice(socket: WebSocket, text: String) {
        socket.send(JSONArray().put("NOTICE").put(text).toString())
    }

    private fun eventFrame(subscription: String, event: JSONObject) =
        JSONArray().put("EVENT").put(subscription).put(event).toString()

    private fun matches(filter: JSONObject, event: JSONObject): Boolean {
        val kinds = filter.optJSONArray("kinds")
        if (kinds != null && (0 until kinds.length()).none { kinds.optLong(it) == event.optLong("kind") }) return false
        val wanted = filter.optJSONArray("#p")
        if (wanted != null) {
            val tags = event.optJSONArray("tags") ?: JSONArray()
            val tagged = (0 until tags.length()).mapNotNull { tags.optJSONArray(it) }
                .filter { it.optString(0) == "p" }.map { it.optString(1) }
            if ((0 until wanted.length()).none { wanted.optString(it) in tagged }) return false
        }
        return !filter.has("since") || event.optLong("created_at") >= filter.optLong("since")
    }
}
