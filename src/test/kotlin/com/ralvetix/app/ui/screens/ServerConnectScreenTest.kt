/*
 * Drives ServerConnectScreen under Robolectric against real loopback sockets and checks what
 * ServerPreferences holds afterwards. Each test starts from an emptied DataStore and renders the
 * screen with a callback that only sets `connected`. It types into text fields picked by their
 * position, then reads the saved list and the active server back as single values of the
 * preference flows. The manual form is taken to order its fields as address, port, name, password,
 * and the edit form keeps name and password at positions 2 and 3.
 */
package com.ralvetix.app.ui.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.R
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.dataStore
import com.ralvetix.app.ui.components.hostedComposeRule
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConnectScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = hostedComposeRule(compose)
    private val prefs = ServerPreferences(app)
    /**
     * Set only by the onConnectSuccess callback; the tests either poll it or check that it stays
     * false.
     */
    private var connected = false

    @Before fun clear() = runBlocking { app.dataStore.edit { it.clear() }; Unit }

    private fun str(id: Int) = app.getString(id)
    /**
     * The i-th node that accepts text input, in semantics order; every index shifts if the form
     * gains or loses a field.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Scrolls the node into view first, so a button below the form can still be clicked.
     */
    private fun click(id: Int) = compose.onNodeWithText(str(id)).performScrollTo().performClick()
    /**
     * Polls for up to ten seconds until some node shows the text, and fails with a timeout
     * otherwise.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun saved() = runBlocking { prefs.savedServers.first() }
    private fun active() = runBlocking { prefs.activeServer.first() }
    private fun showScreen() = compose.setContent { ServerConnectScreen(onConnectSuccess = { connected = true }) }

    @Test fun connectsToListeningNodeThenSavesAndActivatesIt() {
        // Port 0 lets the system pick a free port. The socket listens on loopback so the screen's
        // connect succeeds, and use closes it when the block ends.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { node ->
            showScreen()
            click(R.string.enter_manually)
            field(0).performTextInput("127.0.0.1")
            field(1).performTextInput(node.localPort.toString())
            field(2).performTextInput("Home")
            field(3).performTextInput("pass word")
            click(R.string.connect)
            compose.waitUntil(10_000) { connected }
            val expected = ServerEntry("127.0.0.1", false, node.localPort.toString(), "pass word", "Home")
            assertEquals(expected, active())
            assertEquals(listOf(expected), saved())
        }
    }

    @Test fun blankAddressDeadNodeAndSilentNodeShowMessagesAndSaveNothing() {
        // Binding and closing at once yields a port known to be free, so a connect to it is
        // refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        showScreen()
        click(R.string.enter_manually)
        // Connect with an empty address is expected to bring up the address hint text.
        click(R.string.connect)
        waitForText(str(R.string.server_address_hint))
        field(0).performTextInput("127.0.0.1")
        field(1).performTextInput(closedPort.toString())
        click(R.string.connect)
        waitForText(str(R.string.server_unreachable))
        compose.onNodeWithText(str(R.string.connection_failed)).assertExists()
        // A node whose accept queue is full answers no connection: the connect runs out of time.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            val queued = generateSequence { Socket() }
                .takeWhile { runCatching { it.connect(silent.localSocketAddress, 500) }.isSuccess }.toList()
            // performTextInput appends, so the old port is cleared first.
            field(1).performTextClearance()
            field(1).performTextInput(silent.localPort.toString())
            click(R.string.connect)
            // The socket waits on the wall clock and the connect timeout on the screen's: six seconds
            // of the one (a probe that gave up sooner would show the unreachable message), then eight.
            compose.waitForIdle()
            // With auto-advance off, the screen's clock stands still during the sleep, so only the
            // socket side waits those six seconds.
            compose.mainClock.autoAdvance = false
            Thread.sleep(6_000)
            compose.mainClock.advanceTimeBy(8_000)
            compose.mainClock.autoAdvance = true
            waitForText(str(R.string.connection_timeout))
            compose.onNodeWithText(str(R.string.retry)).assertExists()
            queued.forEach { it.close() }
        }
        assertEquals(false, connected)
        // Three failed attempts leave nothing saved and no active server.
        assertEquals(emptyList<ServerEntry>(), saved())
        assertNull(active())
    }

    @Test fun editsOneSavedNodeAndRemovesAnother() {
        val home = ServerEntry("127.0.0.1", false, "8080", name = "Home")
        val lab = ServerEntry("localhost", false, "9090", name = "Lab")
        runBlocking { prefs.addSavedServer(home); prefs.addSavedServer(lab) }
        showScreen()
        waitForText("Lab")
        // hasAnyAncestor ties the edit button to the Home entry, since each saved entry shows its
        // own.
        compose.onNode(hasText(str(R.string.edit_server)) and hasAnyAncestor(hasText("Home"))).performScrollTo().performClick()
        field(2).performTextClearance()
        field(2).performTextInput("Cabin")
        // Typed without clearing, so the expected result relies on the password field starting
        // empty.
        field(3).performTextInput("new pass")
        compose.onNodeWithText(str(R.string.save_changes)).performClick()
        waitForText("Cabin")
        compose.onNode(hasText(str(R.string.remove_server)) and hasAnyAncestor(hasText("Lab"))).performScrollTo().performClick()
        // The removal reaches the DataStore asynchronously, so the list is polled until one entry
        // remains.
        compose.waitUntil(10_000) { saved().size == 1 }
        // Home keeps its host and port and takes the new name and password; Lab is gone.
        assertEquals(listOf(home.copy(name = "Cabin", password = "new pass")), saved())
    }
}
