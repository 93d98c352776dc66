package com.ralvetix.app.network

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.stubs.node.NodeStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputWebSocketTest {
    private val node = NodeStandIn("secret").start()
    private val ws = InputWebSocket(CoroutineScope(Dispatchers.Unconfined))

    @After fun tearDown() {
        ws.disconnect()
        node.stop()
    }

    private fun NodeStandIn.url() = ServerEntry("127.0.0.1", false, port.toString()).toUrl()

    private fun awaitState(expected: ConnectionState) =
        runBlocking { withTimeout(5_000) { ws.state.first { it == expected } } }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test fun signedInInputReachesTheNode() {
        ws.connect(node.url(), "secret")
        awaitState(ConnectionState.CONNECTED)
        ws.sendKey("ctrl+shift+a")
        ws.sendMouseMove(3, -2)
        ws.sendClick(1)
        ws.sendScroll(-1)
        ws.setPlayerId(2)
        waitFor { node.events.size == 5 }
        assertEquals(listOf("key ctrl+shift+a", "move 3,-2", "click 1", "scroll -1", "player 2"), node.events)
    }

    @Test fun refusedPasswordIsAuthFailedAndADownNodeIsError() {
        ws.connect(node.url(), "wrong")
        awaitState(ConnectionState.AUTH_FAILED)
        val downUrl = node.url()
        node.stop()
        ws.connect(downUrl, "secret")
        awaitState(ConnectionState.ERROR)
    }

    @Test fun nodesOpenUrlReachesTheHandler() {
        var opened: String? = null
        ws.setOnExternalOpen { opened = it }
        ws.connect(node.url(), "secret")
        awaitState(ConnectionState.CONNECTED)
        node.openUrl("http://127.0.0.1:1/app")
        waitFor { opened != null }
        assertEquals("http://127.0.0.1:1/app", opened)
    }

    @Test fun droppedSocketIsDisconnectedAndAReconnectKeepsThePlayer() {
        ws.connect(node.url(), "secret")
        awaitState(ConnectionState.CONNECTED)
        ws.setPlayerId(1)
        node.dropAll()
        awaitState(ConnectionState.DISCONNECTED)
        ws.connect(node.url(), "secret")
        waitFor { node.events.size == 2 }
        assertEquals(listOf("player 1", "player 1"), node.events)
    }

    @Test fun theReplacedSocketsCloseLeavesTheNewConnectionAlone() {
        val other = NodeStandIn("other").start()
        try {
            ws.connect(node.url(), "secret")
            awaitState(ConnectionState.CONNECTED)
            ws.connect(other.url(), "other")
            awaitState(ConnectionState.CONNECTED)
            waitFor { node.sockets.isEmpty() }
            ws.sendKey("Return")
            waitFor { other.events.isNotEmpty() }
            assertEquals(ConnectionState.CONNECTED, ws.state.value)
            assertEquals(listOf("key Return"), other.events)
            assertEquals(emptyList<String>(), node.events)
        } finally {
            other.stop()
        }
    }
}
