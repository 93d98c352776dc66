/*
 * Connects InputWebSocket to a local NodeStandIn and follows its state flow through auth failure,
 * error, connection and drop. The socket runs on an Unconfined scope. States are awaited under a
 * five-second coroutine timeout, while node events are polled in real time. Each test disconnects
 * the socket and stops the node.
 */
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

    /**
     * first suspends until a matching state arrives, and withTimeout throws after five seconds
     * instead of hanging.
     */
    private fun awaitState(expected: ConnectionState) =
        runBlocking { withTimeout(5_000) { ws.state.first { it == expected } } }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test fun refusedPasswordIsAuthFailedAndADownNodeIsError() {
        ws.connect(node.url(), "wrong")
        awaitState(ConnectionState.AUTH_FAILED)
        // The URL is taken while the node is still up; after stop, nothing answers there.
        val downUrl = node.url()
        node.stop()
        ws.connect(downUrl, "secret")
        awaitState(ConnectionState.ERROR)
    }

    @Test fun droppedSocketIsDisconnectedAndAReconnectKeepsThePlayer() {
        ws.connect(node.url(), "secret")
        awaitState(ConnectionState.CONNECTED)
        // The player id is set only once, before the drop.
        ws.setPlayerId(1)
        node.dropAll()
        awaitState(ConnectionState.DISCONNECTED)
        ws.connect(node.url(), "secret")
        waitFor { node.events.size == 2 }
        assertEquals(listOf("player 1", "player 1"), node.events)
    }
}
