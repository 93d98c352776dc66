/*
 * Tests the server modal with two fixed entries and recorded callbacks. It selects, removes, adds
 * through the form, toggles the input mode twice and closes, then compares the event list. Only
 * the mode flag is real state, so the toggle button's label changes between the two clicks while
 * the server list stays as given.
 */
package com.ralvetix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralvetix.app.data.ServerEntry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerModalTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)

    @Test fun pickAddRemoveAndToggleMode() {
        val home = ServerEntry("127.0.0.1", false, port = "8080")
        val lab = ServerEntry("localhost", false)
        val events = mutableListOf<String>()
        // Held as Compose state so the toggle button's label flips and the second click finds
        // "Switch to Gamepad".
        var gamepad by mutableStateOf(true)
        compose.setContent {
            ServerModal(
                visible = true, servers = listOf(home, lab), activeServer = home, isGamepadMode = gamepad,
                onDismiss = { events += "dismiss" },
                onSelectServer = { events += "select ${it.address}" },
                onAddServer = { events += "add ${it.address} ${it.password}" },
                onRemoveServer = { events += "remove ${it.address}" },
                onToggleGamepadMode = { gamepad = !gamepad; events += "toggle" },
            )
        }
        compose.onNodeWithText("localhost").performClick()
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        compose.onNodeWithText("Add Server").performClick()
        compose.onNodeWithText("IP or hostname").performTextInput(" 127.0.0.2 ")
        compose.onNodeWithText("Password (optional)").performTextInput("pw")
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("Switch to Keyboard").performClick()
        compose.onNodeWithText("Switch to Gamepad").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        assertEquals(
            listOf("select localhost", "remove 127.0.0.1", "add 127.0.0.2 pw", "toggle", "toggle", "dismiss"),
            events,
        )
        // the form closes after adding
        compose.onNodeWithText("Add Server").assertExists()
    }
}
