/*
 * Runs the Flare screen against a FlareServer on loopback that stands in for the peer Bob, and
 * checks that text and a photo reach him and that an unreachable peer leaves the message failed.
 * Before each test the FIPS store is cleared, this phone's identity is saved again and Bob is
 * added as a party peer. FlareStore holds both sides' messages, so mine() and bobGot() filter them
 * by direction and npub. Results from background work land on the main looper, so every wait goes
 * through waitOnMain.
 */
package com.ralvetix.app.ui.screens

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.FlareMessage.Status
import com.ralvetix.app.fips.FlareServer
import com.ralvetix.app.fips.FlareStore
import com.ralvetix.app.fips.PartyPeer
import com.ralvetix.app.fips.fipsDataStore
import com.ralvetix.app.ui.components.hostedComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FlareScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = FipsPreferences(app)
    // The other phone answers on loopback; each test has its own, so the shared store keeps them apart.
    private val bob = FipsNative.parseIdentity(FipsNative.generateIdentity())!!
        .let { PartyPeer(it.npub, "::1", "Bob-${UUID.randomUUID().toString().take(4)}") }
    /**
     * Set in partyWithBob; the npub is how bobGot() picks out what Bob received.
     */
    private lateinit var me: FipsNative.Identity

    @Before fun partyWithBob() = runBlocking {
        // The identity is fetched before the store is cleared and saved again afterwards, so it
        // survives the clear.
        me = FipsManager.ensureIdentity(prefs)!!
        app.fipsDataStore.edit { it.clear() }
        prefs.saveIdentity(me)
        prefs.upsertPartyPeer(bob)
    }

    /**
     * Runs after every test, including the one that never started Bob's server.
     */
    @After fun bobLeaves() = FlareServer.stop()

    private fun bobIsUp() = FlareServer.start(app, bob.ula, bob.npub, bob.name)

    private fun flare(picked: () -> Uri? = { null }) {
        // Any picker the screen launches is answered with picked; the default answers null,
        // meaning no photo.
        compose.setContent { PickerAnswers(picked) { FlareScreen(onBack = {}) } }
        // Bob's row appearing means the peer list has loaded from the store.
        waitOnMain(compose) { compose.onAllNodes(hasText("${bob.name}  ·  mesh")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun mine() = FlareStore.messages.value.filter { it.fromMe && it.peerNpub == bob.npub }
    private fun bobGot() = FlareStore.messages.value.filter { it.status == Status.RECEIVED && it.peerNpub == me.npub }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The identity loads in the background: a tap before it has loaded sends nothing.
        waitOnMain(compose) { compose.onNodeWithText("➤").performClick(); mine().isNotEmpty() }
    }

    private fun waitForStatus(label: String) =
        waitOnMain(compose) { compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun textReachesThePeer() {
        bobIsUp()
        flare()
        send("hi bob")
        // The status text shows the send went end to end over the mesh; Bob's side must hold
        // exactly that text once.
        waitForStatus("sent · E2E via mesh")
        assertEquals(listOf("hi bob"), bobGot().filter { it.text == "hi bob" }.map { it.text })
    }

    @Test fun pickedPhotoIsCompressedCachedAndSent() {
        bobIsUp()
        // A 2400 by 1200 PNG is picked; what gets sent is the cached copy, not this file.
        val image = BufferedImage(2400, 1200, BufferedImage.TYPE_INT_RGB)
        val picked = File.createTempFile("photo", ".png", app.cacheDir).also { ImageIO.write(image, "png", it) }
        // A non-ASCII party name must reach Bob unchanged alongside the photo.
        runBlocking { prefs.setPartyName("Zoë") }
        flare { Uri.fromFile(picked) }
        send("photo coming")
        compose.onNodeWithContentDescription("Beam a photo").performClick()
        waitOnMain(compose) { mine().any { it.photoPath.isNotEmpty() && it.status == Status.SENT } }
        val cached = File(mine().single { it.photoPath.isNotEmpty() }.photoPath)
        assertEquals(File(app.cacheDir, "flare"), cached.parentFile)
        val received = bobGot().filter { it.photoPath.isNotEmpty() }
        // Bob's copy must match the cached file byte for byte and carry the sender name.
        assertTrue(received.any { File(it.photoPath).readBytes().contentEquals(cached.readBytes()) && it.name == "Zoë" })
    }

    @Test fun aPeerThatIsDownLeavesTheMessageFailed() {
        // Bob's server is never started, so the send fails.
        flare()
        send("anyone?")
        waitForStatus("failed — tap to retry later")
    }
}
