/*
 * Drives BumpScreen under Robolectric in two modes. In preview mode, the Failure, Slow and Fast
 * buttons play out on a compose clock that the test steps by hand. In live mode, the screen talks
 * to a local NodeStandIn and to an emulated NFC card service. Each test sets the NFC shadows
 * first, then composes the screen with show, then moves time. Live tests use waitFor, which steps
 * both the compose clock and the main looper while the node answers on other threads. The closed
 * flag records whether the screen called onClose, and the node is stopped after every test.
 */
package com.ralvetix.app.bump

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.stubs.node.NodeStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InkedBitmap::class])
class BumpScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The outer rule adds ComponentActivity to the shadow package manager, because Robolectric
     * cannot start an activity that the package manager does not know.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Set to true only by the screen's onClose callback; the preview test clears it between runs.
     */
    private var closed = false
    private val node = NodeStandIn("pw").start()
    private val origin = "http://127.0.0.1:${node.port}"

    @After fun stopNode() = node.stop()

    /** Moves the compose clock and the main looper (BumpNfc's loop) until [done], RPCs running meanwhile. */
    private fun waitFor(done: () -> Boolean) {
        // The fifteen seconds are wall time, not compose time; once they pass, check throws "timed
        // out".
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * The third argument becomes the local name that the live test later finds in the prepared
     * exchange.
     */
    private fun show(origin: String? = null, cookie: String = "", preview: Boolean = false) =
        compose.setContent { BumpScreen(origin, cookie, "Home", onClose = { closed = true }, previewEnabled = preview) }

    /** NFC hardware with card emulation, switched on or off. */
    private fun nfc(enabled: Boolean) {
        val pm = shadowOf(compose.activity.packageManager)
        // Declaring both NFC and host card emulation takes these tests past the
        // unsupported-hardware branch that liveWithoutNfcHardwareSaysUnsupported covers.
        pm.setSystemFeature(PackageManager.FEATURE_NFC, true)
        pm.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(compose.activity)).setEnabled(enabled)
    }

    @Test fun previewRunsFastSlowAndFailure() {
        // The artwork idles in an endless animation: the clock moves only when the test says so.
        compose.mainClock.autoAdvance = false
        show(preview = true)
        fun run(label: String, ms: Long) {
            compose.onNodeWithText(label).performClick()
            compose.mainClock.advanceTimeBy(ms)
        }
        // Failure shows no message at 2,100 ms but does by 2,400 ms, and 15 more seconds still
        // leave the screen open.
        run("Failure", 2_100)
        compose.onNodeWithText("Connection failed").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithText("Connection failed").assertExists()
        compose.mainClock.advanceTimeBy(15_000)
        assertFalse(closed)

        // Slow is still open with no failure at 10,500 ms and is closed by 11,500 ms.
        run("Slow", 10_500)
        compose.onNodeWithText("Connection failed").assertDoesNotExist()
        assertFalse(closed)
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(closed)

        // Cleared so that the Fast run is judged on its own.
        closed = false
        // Fast closes within the same 10,500 ms that left Slow open.
        run("Fast", 10_500)
        assertTrue(closed)
    }

    @Test fun liveBumpPreparesExchangesAndConnects() {
        // Live tests also keep autoAdvance off and move time only through waitFor.
        nfc(enabled = true)
        compose.mainClock.autoAdvance = false
        show(origin, node.bump.sessionCookie)
        // The handshake effect's first run (key 0) already sees attempt 1 and may arm an exchange
        // before the next frame restarts it under key 1: wait for the restarted one.
        val stale = BumpNfcSession.exchange
        waitFor { BumpNfcSession.exchange.let { it != null && it !== stale } }
        // The local half of the exchange must carry the node's did and pubkey, plus the name that
        // show passed in.
        val local = BumpNfcSession.exchange!!.local
        assertEquals(listOf(node.bump.did, node.bump.pubkey, "Home"), listOf(local.did, local.pubkey, local.name))
        // The other phone's reader, as BumpNfc speaks to this phone's card side.
        val card = Robolectric.buildService(BumpCardService::class.java).create().get()
        // Each reply is reduced to its payload by BumpExchange.payload; the extras argument is
        // null.
        fun send(apdu: ByteArray) = BumpExchange.payload(card.processCommandApdu(apdu, null))
        // SELECT goes first, the way a reader opens the card side.
        send(BumpExchange.SELECT)
        val peer = BumpInvite("did:peer", "pk-peer", "n-peer", "Cabin").encode()
        // The encoded invite goes out in one command, then a second command is sent that carries
        // only peer.size.
        send(BumpExchange.command(0x20, 0, peer))
        send(BumpExchange.command(0x30, peer.size))
        // The phone then hands the peer to the node, so the test waits until the node has stored
        // one.
        waitFor { node.bump.peers.isNotEmpty() }
        assertEquals("did:peer", node.bump.peers.single().getString("did"))
    }

    @Test fun liveRefusedCookieShowsNodeError() {
        nfc(enabled = true)
        compose.mainClock.autoAdvance = false
        // The node does not know this cookie, and the screen must turn its refusal into the
        // expired-session text.
        show(origin, "session=stale")
        val message = "Your node session has expired. Sign in again."
        // onAllNodesWithText is polled here because onNodeWithText would throw while the message
        // is still absent.
        waitFor { compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun liveWithNfcOffShowsDialog() {
        nfc(enabled = false)
        // autoAdvance stays on and no waitFor is used, so the dialog has to appear right after
        // composition.
        show(origin = "http://127.0.0.1:1")
        compose.onNodeWithText("NFC is off").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(closed)
    }

    @Test fun liveWithoutNfcHardwareSaysUnsupported() {
        // With no NFC hardware, the screen offers Retry next to the unsupported message.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        show(origin = "http://127.0.0.1:1")
        compose.onNodeWithText("This phone does not support NFC Bump.").assertExists()
        compose.onNodeWithText("Retry").assertExists()
    }

    @Test fun liveWithoutOriginAsksToSignIn() {
        nfc(enabled = true)
        // A null origin wins over working NFC, and the screen asks the user to sign in.
        show(origin = null)
        compose.onNodeWithText("Open your node dashboard and sign in first").assertExists()
    }
}

/**
 * Robolectric's legacy graphics lays out text but paints no pixels, and BumpParticles samples the
 * pixels of its rendered word: here every pixel reads back as ink.
 */
@Implements(Bitmap::class)
class InkedBitmap : ShadowLegacyBitmap() {
    /**
     * -1 has every bit set, so each sampled pixel reads as fully opaque and counts as ink.
     */
    @Implementation public override fun getPixel(x: Int, y: Int): Int = -1
}
