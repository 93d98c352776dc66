/*
 * Checks the signer key store behind NostrSignerPreferences and how BunkerManager uses it.
 * Generating, importing as nsec or hex, and wiping all go through the DataStore, which is cleared
 * before each test. Pairing parses a nostrconnect URI against a local NostrRelay and records the
 * result. BunkerManager is unpaired after each test because it holds state across tests.
 */
package com.ralvetix.app.nostr

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.stubs.relay.NostrRelay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NostrSignerPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = NostrSignerPreferences(context)

    // The signer store outlives a test in the sandbox, so each test starts without a key.
    @Before fun noKey() = runBlocking<Unit> { context.signerDataStore.edit { it.clear() } }

    @After fun unpair() = BunkerManager.unpair()

    @Test fun generatedKeyIsUsableForPairing() = runBlocking {
        // generateSecret returns JSON whose secret field is what secret() then reads back.
        val key = prefs.generateSecret()
        assertEquals(key.getString("secret"), prefs.secret())

        val client = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
        // The relay is closed by use; its URL is encoded because it sits inside the URI's query.
        NostrRelay().start().use { relay ->
            val error = BunkerManager.pair(context, "nostrconnect://$client?relay=${Uri.encode(relay.url)}&secret=s3cret&name=Web")
            // A null return means pairing succeeded.
            assertNull(error)
            // The recorded pairing holds the client key, the relay URL and the name from the URI.
            assertEquals(NostrSignerPreferences.Pairing(client, relay.url, "Web"), prefs.lastPairing())
        }
    }

    @Test fun importTakesNsecOrHexAndRefusesJunk() = runBlocking {
        // NIP-19's published key pair
        val hex = "67dea2ed018072d675f5415ecfaed7d2597555e202d85b3d65ea4e58d2d92ffa"
        // The surrounding space and the newline are trimmed before decoding.
        val imported = prefs.importSecret(" nsec1vl029mgpspedva04g90vltkh6fvh240zqtv9k0t9af8935ke9laqsnlfe5\n")
        assertEquals("npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg", imported.getString("npub"))
        assertEquals(hex, prefs.secret())

        prefs.wipeKey()
        // Upper-case hex is accepted and stored lower-case.
        prefs.importSecret(hex.uppercase())
        assertEquals(hex, prefs.secret())

        val junk = runCatching { prefs.importSecret("nsec1notakey") }.exceptionOrNull()
        assertTrue(junk is IllegalArgumentException)
        // The refused import leaves the earlier key untouched.
        assertEquals(hex, prefs.secret())
    }
}
