/*
 * Drives the remote input screen against NodeStandIn, a local node that records each input it gets
 * as text and keeps a list of its open sockets, on a fixed 411x891 dp screen. Each test clears the
 * saved servers, stores the active one and then composes the screen. The connection state is read
 * from the 8 dp status dot: green once connected, red when the password is refused and muted once
 * disconnected. That colour comes from modifier inspector info, which setUp switches on and
 * tearDown switches off.
 */
package com.ralvetix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.dataStore
import com.ralvetix.app.ui.components.hostedComposeRule
import com.ralvetix.app.ui.theme.ErrorRed
import com.ralvetix.app.ui.theme.SuccessGreen
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.stubs.node.NodeStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemoteInputScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules = hostedComposeRule(compose)

    /**
     * Started when the test class is built, with the password "secret"; tearDown stops it.
     */
    private val node = NodeStandIn("secret").start()
    private val prefs = ServerPreferences(context)

    @Before fun setUp() {
        // Starts each test with no saved or active server.
        runBlocking { context.dataStore.edit { it.clear() } }
        // Without inspector info, dotColor finds no modifier names or values to read.
        isDebugInspectorInfoEnabled = true
    }

    @After fun tearDown() {
        isDebugInspectorInfoEnabled = false
        node.stop()
    }

    private fun NodeStandIn.entry(password: String = "secret") =
        ServerEntry("127.0.0.1", false, port.toString(), password, name = "node $port")

    private fun show(active: ServerEntry, keyboard: Boolean = false, onBack: () -> Unit = {}, onLogout: () -> Unit = {}) {
        runBlocking { prefs.setActiveServer(active) }
        compose.setContent { RemoteInputScreen(onBack = onBack, onLogoutHome = onLogout, startInKeyboard = keyboard) }
    }

    private fun openMenu(page: String? = null) {
        compose.onNodeWithContentDescription("Settings").performClick()
        page?.let { compose.onNodeWithText(it).performClick() }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /** The node's events once [count] have arrived (or what arrived within 10 s). */
    private fun events(count: Int) = node.events.also { runCatching { waitFor { it.size >= count } } }.toList()

    /** The status dot's colour: the background of the one node sized 8 dp, read from its modifiers' inspector info. */
    private fun dotColor(): Color {
        // Walks the layout nodes depth first, getting each node's children through
        // getZSortedChildren by reflection.
        fun LayoutInfo.tree(): Sequence<LayoutInfo> = sequenceOf(this) + (javaClass.getMethod("getZSortedChildren")
            .invoke(this) as MutableVector<*>).asMutableList().asSequence().flatMap { (it as LayoutInfo).tree() }
        fun LayoutInfo.inspected() = getModifierInfo().mapNotNull { it.modifier as? InspectableValue }
        compose.waitForIdle()
        // single() demands exactly one node with an 8 dp size modifier; that node's background
        // modifier value is the dot's colour.
        return compose.onRoot().fetchSemanticsNode().layoutInfo.tree()
            .map { it.inspected() }
            .single { m -> m.any { it.nameFallback == "size" && it.valueOverride == 8.dp } }
            .first { it.nameFallback == "background" }.valueOverride as Color
    }

    private fun awaitDot(color: Color) = waitFor { dotColor() == color }

    @Test fun gamepadKeysTrackpadAndPlayerReachTheNode() {
        show(node.entry())
        awaitDot(SuccessGreen)
        // A tap at 10% of the D-pad's width and half its height is sent as "key Left".
        compose.onNodeWithContentDescription("D-pad").performTouchInput { click(Offset(width * 0.1f, height / 2f)) }
        for (label in listOf("A", "B", "C", "SELECT", "START")) compose.onNodeWithText(label).performClick()
        // P1 and P2 send players 1 and 2, while P3 sends "player 0".
        repeat(3) { compose.onNodeWithText("P${it + 1}").performClick() }
        // The trackpad, around its (empty) hint text: a drag, a tap, a two-finger swipe down.
        // The hint has no width here, so its bounds in root are empty: its position is used instead.
        val hint = compose.onNode(hasText("")).fetchSemanticsNode()
        // The touch point is the hint's left edge at half its height.
        val pad = hint.positionInRoot + Offset(0f, hint.size.height / 2f)
        compose.onRoot().performTouchInput {
            // A 30,-20 drag becomes "move 30,-20"; two fingers 40 px apart moving 15 px down
            // become "scroll 1".
            down(pad); moveBy(Offset(30f, -20f)); up()
            click(pad)
            down(0, pad); down(1, pad + Offset(40f, 0f))
            updatePointerBy(0, Offset(0f, 15f)); updatePointerBy(1, Offset(0f, 15f)); move()
            up(0); up(1)
        }
        assertEquals(
            listOf("key Left", "key A", "key B", "key C", "key SELECT", "key START", "player 1", "player 2", "player 0",
                "move 30,-20", "click 1", "scroll 1"),
            events(12),
        )
    }

    @Test fun keyboardLettersWithShiftAndCtrlReachTheNode() {
        show(node.entry(), keyboard = true)
        awaitDot(SuccessGreen)
        // ⇧ and Ctrl apply to the next letter only: "B" becomes shift+b, the following "c" has
        // only ctrl, and Ctrl then ⇧ before "D" gives ctrl+shift+d.
        for (label in listOf("a", "⇧", "B", "Ctrl", "c", "Ctrl", "⇧", "D")) compose.onNodeWithText(label).performClick()
        assertEquals(listOf("key a", "key shift+b", "key ctrl+c", "key ctrl+shift+d"), events(4))
    }

    @Test fun refusedPasswordTurnsTheDotRed() {
        show(node.entry("wrong"))
        awaitDot(ErrorRed)
        // After the refusal no socket stays open on the node.
        assertEquals(emptyList<Any>(), node.sockets)
    }

    @Test fun droppedSocketReconnectsOnResume() {
        show(node.entry())
        awaitDot(SuccessGreen)
        node.dropAll()
        awaitDot(TextMuted)
        // Moving to CREATED and back to RESUMED stands for leaving the screen and returning;
        // exactly one new socket must open.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        awaitDot(SuccessGreen)
        assertEquals(1, node.sockets.size)
    }

    @Test fun nodesOpenUrlIsHandedToTheSystem() {
        show(node.entry())
        awaitDot(SuccessGreen)
        // A URL the node asks to open becomes an ACTION_VIEW intent from the activity.
        node.openUrl("http://127.0.0.1:1/app")
        waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1:1/app", intent.dataString)
    }

    @Test fun menuSwitchToAnotherSavedNodeConnectsToIt() {
        val other = NodeStandIn("secret").start()
        try {
            runBlocking { prefs.addSavedServer(other.entry()) }
            show(node.entry())
            awaitDot(SuccessGreen)
            openMenu("NODES ▶")
            compose.onNodeWithText(other.entry().displayName()).performClick()
            // Switching closes the first node's socket and opens exactly one on the other.
            waitFor { other.sockets.size == 1 && node.sockets.isEmpty() }
            awaitDot(SuccessGreen)
        } finally {
            other.stop()
        }
    }

    @Test fun menuEditOfTheActiveNodeReconnectsWithTheNewPassword() {
        show(node.entry("wrong"))
        awaitDot(ErrorRed)
        openMenu("NODES ▶")
        compose.onNodeWithText("EDIT").performClick()
        // The only field with password semantics is the password, which is replaced with the right
        // one.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextReplacement("secret")
        compose.onNodeWithText("SAVE").performClick()
        awaitDot(SuccessGreen)
        assertEquals(1, node.sockets.size)
    }

    @Test fun menuRemovingTheLastNodeDisconnectsAndLeaves() {
        var back = false
        show(node.entry(), onBack = { back = true })
        awaitDot(SuccessGreen)
        openMenu("NODES ▶")
        // Deleting the only saved node closes its socket and calls onBack.
        compose.onNodeWithText("DEL").performClick()
        waitFor { back && node.sockets.isEmpty() }
    }

    @Test fun menuLogOutDisconnects() {
        var loggedOut = false
        show(node.entry(), onLogout = { loggedOut = true })
        awaitDot(SuccessGreen)
        openMenu("LOG OUT")
        // Logging out calls onLogout and closes the socket; the dot then turns muted.
        waitFor { loggedOut && node.sockets.isEmpty() }
        awaitDot(TextMuted)
    }
}
