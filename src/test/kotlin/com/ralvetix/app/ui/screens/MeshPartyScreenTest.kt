/*
 * Tests the mesh party screen's QR code, name field, listen toggle and peer removal against the
 * FIPS preferences store. Each test clears the store, saves a fixed identity and marks VPN consent
 * as given. Every change that alters the mesh setup is expected to end with a start request for
 * ArchyVpnService. Work on the store runs in the background, so each check polls through
 * waitOnMain.
 */
package com.ralvetix.app.ui.screens

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.fips.ArchyVpnService
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.PartyPeer
import com.ralvetix.app.fips.PartyQr
import com.ralvetix.app.fips.fipsDataStore
import com.ralvetix.app.ui.components.hostedComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MeshPartyScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = FipsPreferences(app)
    /**
     * A peer with a made-up npub and address; only its name appears on screen.
     */
    private val alice = PartyPeer("npub1alice", "fd00::peer", "Alice")

    // This phone's identity, saved before the screen opens: the QR it shows must carry it.
    private val me = FipsNative.parseIdentity(FipsNative.deriveIdentity("01".repeat(32)))!!

    // The FIPS store outlives a test in the sandbox: each test starts with no peers and default settings,
    // VPN consent already given.
    @Before fun freshParty() = runBlocking<Unit> {
        ShadowVpnService.setPrepareResult(null)
        app.fipsDataStore.edit { it.clear() }
        prefs.saveIdentity(me)
    }

    /**
     * Finds the node whose content description contains the party link and returns that
     * description, or null while no QR is shown yet.
     */
    private fun shownQr(): String? = compose.onAllNodes(hasContentDescription("archipelago://party", substring = true))
        .fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.ContentDescription)?.first()

    private fun waitFor(done: () -> Boolean) = waitOnMain(compose, done)
    private fun waitFor(node: SemanticsMatcher) = waitFor { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    /**
     * peek waits without consuming, so the start request is still there for nextStartedService to
     * pop and check.
     */
    private fun meshRestartAsked() {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ArchyVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun showsThisPhonesQrAndSavesNameAndListen() {
        compose.setContent { MeshPartyScreen(onBack = {}, onOpenFlare = {}) }
        waitFor { shownQr() != null }
        val shown = PartyQr.parse(shownQr()!!)!!
        // The QR must carry this phone's npub and address and the stored party name.
        assertEquals(listOf(me.npub, me.address, runBlocking { prefs.partyName() }), listOf(shown.npub, shown.ula, shown.name))

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Zed")
        // The name is saved as typed, and the QR follows it.
        waitFor { runBlocking { prefs.partyName() } == "Zed" && PartyQr.parse(shownQr()!!)?.name == "Zed" }

        // The listen switch is the only toggleable node; scrolling first makes it reachable before
        // the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor { runBlocking { prefs.partyListen() } }
        meshRestartAsked()
    }

    @Test fun removingAPeerForgetsIt() {
        runBlocking { prefs.upsertPartyPeer(alice) }
        compose.setContent { MeshPartyScreen(onBack = {}, onOpenFlare = {}) }
        waitFor(hasText("Remove Alice"))
        compose.onNodeWithText("Remove Alice").performScrollTo().performClick()
        // Removal empties the stored peers, the list shows its empty text and the mesh is asked to
        // restart.
        waitFor { runBlocking { prefs.partyPeers() }.isEmpty() }
        compose.onNodeWithText("No peers yet").assertExists()
        meshRestartAsked()
    }
}
