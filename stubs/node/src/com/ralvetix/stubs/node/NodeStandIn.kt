// Stand-in for the node, the self-hosted server this app is a companion for (it cannot be had
// here). A MockWebServer on 127.0.0.1 serves, through one `when (path)`, the remote-input socket
// at /input: it checks the password it was started with and records every key, move, click, scroll
// and player change a signed-in phone sends; openUrl sends the phones an "open this URL" message.
// The bump RPC at /api/bump/* is NodeBump; the dashboard at / (and its /login) is NodeDashboard.
package com.ralvetix.stubs.node

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class NodeStandIn(private val password: String) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }

    /** What signed-in phones sent, in order: "key ctrl+a", "move 3,-2", "click 1", "scroll -1", "player 2". */
    val events: MutableList<String> = CopyOnWriteArrayList()

    /** Input sockets whose password was accepted and that are still open. */
    val sockets: MutableList<WebSocket> = CopyOnWriteArrayList()

    /** Called with each event as it is recorded (main prints them). */
    var onEvent: (String) -> Unit = {}

    /** The bump RPC (NodeBump). */
    val bump = NodeBump()

    /** The dashboard page and its sign-in (NodeDashboard), which hands out the bump's session cookie. */
    val dashboard = NodeDashboard(password, bump.sessionCookie)

    val port: Int get() = server.port

    fun start(port: Int = 0): NodeStandIn = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    fun stop() {
        server.shutdown()
        dashboard.stop()
    }

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
        "/input" -> MockResponse().withWebSocketUpgrade(InputSession())
        "/api/bump/prepare", "/api/bump/connect" -> bump.answer(request)
        "/", "/login" -> dashboard.answer(request)
        else -> MockResponse().setResponseCode(404)
    }

    /** Asks every signed-in phone to open [url]. */
    fun openUrl(url: String) =
        sockets.forEach { it.send(JSONObject().put("type", "open").put("url", url).toString()) }

    /** Closes every input socket, as a node restart does. */
    fun dropAll() = sockets.forEach { it.close(1001, "going away") }

    private inner class InputSession : WebSocketListener() {
        private var signedIn = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val type = m.optString("type")
            if (!signedIn) {
                // The first message must be the password; anything else is refused like a wrong one.
                signedIn = type == "auth" && m.optString("password") == password
                if (signedIn) sockets += webSocket
                webSocket.send(JSONObject().put("type", "auth").put("ok", signedIn).toString())
                if (!signedIn) webSocket.close(4001, "wrong password")
                return
            }
            val event = when (type) {
                "key" -> "key ${m.getString("key")}"
                "move" -> "move ${m.getInt("dx")},${m.getInt("dy")}"
                "click" -> "click ${m.getInt("button")}"
                "scroll" -> "scroll ${m.getInt("amount")}"
                "player" -> "player ${m.getInt("id")}"
                else -> return
            }
            events += event
            onEvent(event)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }
}
