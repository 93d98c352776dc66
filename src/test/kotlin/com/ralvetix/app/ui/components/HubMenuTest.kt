/*
 * Drives the app's menu in Robolectric through the OpenMenu test host and checks what each page
 * does. The first test taps every hub action and compares the recorded callback names in order. It
 * also runs the real web-cache clear against a seeded start URL and cookie. The nodes test wires
 * the menu to live ServerPreferences flows so that the add, select, edit and delete steps can be
 * read back from storage. The FIPS and audio tests seed or read real preferences, then check the
 * text each page shows.
 */
package com.ralvetix.app.ui.components

import android.webkit.CookieManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPairInfo
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.ui.screens.StartUrlCache
import com.ralvetix.app.ui.screens.addSavedAndActivate
import com.ralvetix.app.ui.screens.clearCompanionWebCache
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubMenuTest {
    private val compose = createComposeRule()
    /**
     * The chain, not the compose rule itself, is the JUnit rule, so the host activity is
     * registered before the compose rule launches it.
     */
    @get:Rule val rules = hostedComposeRule(compose)
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun hubActionsCallTheirCallbacksAndClearCacheEmptiesTheWebData() {
        // Seeds a start-URL cache entry and a cookie for the same origin so the clear-cache action
        // has something to remove; the assertions at the end check both are gone.
        StartUrlCache.put(context, StartUrlCache.key("http://127.0.0.1:8080", null), "http://127.0.0.1:8080")
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080", "session=1")
        val calls = mutableListOf<String>()
        // Only onClearCache is overridden, so it both records its name and runs the real clear;
        // every other action records through OpenMenu's defaults.
        compose.setContent { OpenMenu(calls, onClearCache = { calls += "clear cache"; clearCompanionWebCache() }) }

        // The taps run in this exact order because the assertion compares whole lists; tap scrolls
        // each entry into view before clicking it.
        listOf("REMOTE", "KEYBOARD", "DASHBOARD", "MESH PARTY", "BUMP", "CLEAR WEB CACHE", "LOG OUT", "CLOSE")
            .forEach { compose.tap(it) }

        // CLOSE only records "close" here, since OpenMenu always passes isOpen = true and the menu
        // stays on screen.
        assertEquals(listOf("remote", "keyboard", "dashboard", "mesh party", "bump", "clear cache", "log out", "close"), calls)
        assertNull(StartUrlCache.get(context, StartUrlCache.key("http://127.0.0.1:8080", null)))
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:8080"))
    }

    @Test fun nodesPageSelectsAddsEditsAndRemovesSavedNodes() {
        val prefs = ServerPreferences(context)
        runBlocking {
            // Empties the saved list and the active server so Beta is the only saved node and
            // nothing is active when the UI starts.
            prefs.savedServers.first().forEach { prefs.removeSavedServer(it) }
            prefs.clearActiveServer()
            prefs.addSavedServer(ServerEntry("beta.local", false, name = "Beta"))
        }
        compose.setContent {
            val scope = rememberCoroutineScope()
            // Collecting the flows as state makes the menu recompose each time a launched
            // preference write lands.
            val servers by prefs.savedServers.collectAsState(emptyList())
            // Kept as a State object rather than delegated, because addSavedAndActivate is passed
            // the State itself and not a snapshot of its value.
            val activeState = prefs.activeServer.collectAsState(null)
            OpenMenu(
                servers = servers, active = activeState.value,
                onConnect = { scope.launch { prefs.setActiveServer(it) } },
                onActivate = { scope.launch { addSavedAndActivate(prefs, it, activeState) } },
                onSave = { old, new -> scope.launch { prefs.updateSavedServer(old, new) } },
                onRemove = { scope.launch { prefs.removeSavedServer(it) } },
            )
        }
        compose.tap("NODES ▶")
        compose.tap("+ ADD NODE")
        // The text fields are found by position: index 0 is the address, 1 the port and 2 the
        // name, as the final ServerEntry assertion shows.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("127.0.0.1")
        fields[1].performTextInput("8080")
        fields[2].performTextInput("Alpha")
        compose.tap("SAVE")
        // The save runs in a launched coroutine, so the list only shows Alpha after the preference
        // write has been collected back.
        compose.waitForText("Alpha", substring = true)
        // Nothing was active, so the added node became active.
        assertEquals("Alpha", runBlocking { prefs.activeServer.first() }?.name)

        compose.tap("Beta")
        // The switch is written asynchronously, so this polls storage for up to 5 s instead of
        // reading once.
        compose.waitUntil(5_000) { runBlocking { prefs.activeServer.first() }?.name == "Beta" }

        compose.tap("EDIT", index = 0) // Alpha sorts first
        // Replaces only the name field of the edit form; the address and port keep their values.
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("Alpha Prime")
        compose.tap("SAVE")
        compose.waitForText("Alpha Prime")

        compose.tap("DEL", index = 1) // Beta
        compose.waitUntil(5_000) { runBlocking { prefs.savedServers.first() }.size == 1 }
        // Beta is gone and Alpha keeps its address and port with only the new name.
        assertEquals(ServerEntry("127.0.0.1", false, "8080", name = "Alpha Prime"), runBlocking { prefs.savedServers.first() }.single())
    }

    @Test fun fipsPageShowsTheIdentityAndPeerCount() {
        val fips = FipsPreferences(context)
        // Two fresh identities: one saved as this device's identity and one added as a node peer.
        val identity = FipsNative.parseIdentity(FipsNative.generateIdentity())!!
        val node = FipsNative.parseIdentity(FipsNative.generateIdentity())!!
        val peers = runBlocking {
            fips.saveIdentity(identity)
            fips.upsertNodePeer(FipsPairInfo(node.npub, node.address, "127.0.0.1", 2121, 0), "node")
            // The expected peer count is read back from combinedPeersJson after the upsert, so the
            // page is checked against the same source instead of a fixed number.
            JSONArray(fips.combinedPeersJson()).length()
        }
        compose.setContent { OpenMenu() }
        compose.tap("FIPS ▶")
        compose.waitForText(identity.npub)
        compose.shows(identity.address)
        // The page is expected to report the "stopped" status.
        compose.shows("stopped")
        compose.shows(peers.toString())
    }

    @Test fun audioPageShowsTheDiagnosticsReport() {
        compose.setContent { OpenMenu() }
        compose.tap("AUDIO ▶")
        compose.shows("Companion playback diagnostics v1", substring = true)
        // The reported API level follows the SDK that Robolectric runs this test under, so this
        // check depends on that SDK level.
        compose.shows("Android API: 35", substring = true)
    }
}
