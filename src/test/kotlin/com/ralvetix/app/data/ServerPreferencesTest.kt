/*
 * Exercises ServerPreferences' saved-server list and active server on the DataStore. Entries are
 * built positionally as host, a boolean flag, port, password, name, mesh IP and npub. An entry is
 * matched by npub when it has one and by address otherwise. The tests show which fields upsert,
 * update and remove keep or drop. The store is cleared before each test because it outlives the
 * test.
 */
package com.ralvetix.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerPreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = ServerPreferences(context)
    private val home = ServerEntry("127.0.0.1", true, "443", "pw", "Home", "fd00::1", "npub1home")
    private val lab = ServerEntry("localhost", false, "8080", name = "Lab")

    @Before fun clear() = runBlocking { context.dataStore.edit { it.clear() }; Unit }

    @Test fun upsertKeepsStoredFieldsOnBlankAndHealsDuplicates() = runBlocking {
        prefs.addSavedServer(home)
        // A second copy of home on another port has the same npub, so it is a duplicate that the
        // upsert must fold away.
        prefs.addSavedServer(home.copy(port = "80"))
        prefs.addSavedServer(lab)
        // Same node by npub, new address and port, blank name/password/mesh IP.
        val resolved = prefs.upsertServer(ServerEntry("localhost", false, "9000", npub = "npub1home"))
        // Host and port come from the new entry, while password "pw", name "Home" and mesh IP
        // "fd00::1" are kept from the stored one.
        assertEquals(ServerEntry("localhost", false, "9000", "pw", "Home", "fd00::1", "npub1home"), resolved)
        // Both copies of home collapse into one entry at the first position, ahead of lab.
        assertEquals(listOf(resolved, lab), prefs.savedServers.first())
    }

    @Test fun savedPasswordsAndNamesKeepTheirPipesAndOldEntriesReadTheSame() = runBlocking {
        // A pipe and a trailing backslash in the password, and a pipe in the name, survive a save
        // and read.
        val piped = lab.copy(password = "pa|ss\\", name = "Lab | 2")
        prefs.addSavedServer(piped)
        assertEquals(listOf(piped), prefs.savedServers.first())
        // An old pipe-separated line with a bare backslash still reads back literally as a\b.
        assertEquals(ServerEntry("h", false, "80", "a\\b", "N"), ServerEntry.deserialize("h|false|80|a\\b|N"))
    }

    @Test fun updateOfActiveServerFollowsAndKeepsNpub() = runBlocking {
        prefs.setActiveServer(home)
        prefs.addSavedServer(lab)
        val updated = ServerEntry("localhost", true, "8443", password = "new", name = "")
        prefs.updateSavedServer(home, updated)
        // Unlike upsertServer, the update keeps the blank name, but it carries over the npub that
        // the new entry lacks.
        val expected = updated.copy(npub = "npub1home")
        assertEquals(expected, prefs.activeServer.first())
        // Updating a saved server that is not active leaves the active one alone.
        prefs.updateSavedServer(lab, lab.copy(name = "Lab 2"))
        val state = prefs.launchState.first()
        assertEquals(expected, state.activeServer)
        // The updated active node ends up after lab in the saved list.
        assertEquals(listOf(lab.copy(name = "Lab 2"), expected), state.savedServers)
    }

    @Test fun updateMatchesActiveByAddressWhenNoNpub() = runBlocking {
        prefs.setActiveServer(lab)
        // The old entry's name differs, but its host and port match the active server, so the
        // active server is updated.
        prefs.updateSavedServer(lab.copy(name = "stale"), lab.copy(password = "x"))
        assertEquals(lab.copy(password = "x"), prefs.activeServer.first())
    }

    @Test fun removeByNodeIdentityKeepsActive() = runBlocking {
        prefs.setActiveServer(home)
        prefs.addSavedServer(lab)
        prefs.addSavedServer(ServerEntry("localhost", true, "8080"))
        // This removal goes by npub alone, even though the host is different.
        prefs.removeSavedServer(ServerEntry("other.example", false, npub = "npub1home"))
        // This removal goes by address even though lab's name has changed.
        prefs.removeSavedServer(lab.copy(name = "Renamed"))
        // The entry with lab's host and port but the other boolean flag stays, so that flag is
        // part of the address match.
        assertEquals(listOf(ServerEntry("localhost", true, "8080")), prefs.savedServers.first())
        // Removing a saved entry for the active node's npub leaves the active server in place.
        assertEquals(home, prefs.activeServer.first())
    }
}
