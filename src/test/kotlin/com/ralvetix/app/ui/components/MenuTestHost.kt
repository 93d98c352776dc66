/*
 * Test helpers shared by the menu tests in this package. hostedComposeRule orders host
 * registration before the compose rule. OpenMenu opens NESMenu already open, turning any callback
 * that is not supplied into a name appended to calls. tap, waitForText and shows wrap the Compose
 * finders so that each step scrolls, settles or polls the same way in every test.
 */
package com.ralvetix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralvetix.app.data.ServerEntry
import org.junit.rules.RuleChain

/** A compose rule whose host activity is registered with Robolectric first. */
fun hostedComposeRule(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(RegisterComposeHost()).around(compose)

/** The menu as the screens open it; every callback not given records its name in [calls]. */
@Composable
fun OpenMenu(
    calls: MutableList<String> = mutableListOf(),
    servers: List<ServerEntry> = emptyList(),
    active: ServerEntry? = null,
    onConnect: (ServerEntry) -> Unit = { calls += "connect" },
    onActivate: (ServerEntry) -> Unit = { calls += "activate" },
    onSave: (ServerEntry, ServerEntry) -> Unit = { _, _ -> calls += "save" },
    onRemove: (ServerEntry) -> Unit = { calls += "remove" },
    onClearCache: () -> Unit = { calls += "clear cache" },
    pendingSignerPair: String? = null,
    onSignerPairHandled: () -> Unit = {},
) = NESMenu(
    isOpen = true, servers = servers, activeServer = active,
    onClose = { calls += "close" }, onConnectServer = onConnect, onActivateServer = onActivate,
    onScanQR = { calls += "scan" }, onSaveServer = onSave, onRemoveServer = onRemove,
    onSetGamepadMode = { calls += "remote" }, onSetKeyboardMode = { calls += "keyboard" },
    onLuxorHub = { calls += "dashboard" }, onMeshParty = { calls += "mesh party" },
    onClearCache = onClearCache, onLogout = { calls += "log out" }, onBump = { calls += "bump" },
    pendingSignerPair = pendingSignerPair, onSignerPairHandled = onSignerPairHandled,
)

fun ComposeContentTestRule.tap(text: String, index: Int = 0) {
    // Takes the index-th match, so duplicate labels such as EDIT or DEL can be told apart;
    // scrolling first lets entries below the fold in the scrolling menu be clicked.
    onAllNodesWithText(text)[index].performScrollTo().performClick()
    // Waiting for idle lets callbacks and recomposition finish before the next step looks at the
    // screen.
    waitForIdle()
}

fun ComposeContentTestRule.waitForText(text: String, timeoutMs: Long = 10_000, substring: Boolean = false) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Acts as an assertion: onNodeWithText needs exactly one match, so performScrollTo fails if the
 * text is missing or appears more than once.
 */
fun ComposeContentTestRule.shows(text: String, substring: Boolean = false) = onNodeWithText(text, substring).performScrollTo()
