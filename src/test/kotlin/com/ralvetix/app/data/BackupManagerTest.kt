/*
 * Checks BackupManager's passphrase-encrypted backups against Robolectric's persistent DataStores.
 * Every test starts from wiped server, FIPS and signer stores. The round-trip test fills the
 * stores, seals an envelope, wipes them again, then calls readBackup and after it restoreBackup,
 * so decrypting and restoring are separate steps. Two more tests cover refusal of a wrong
 * passphrase and of an envelope built for a node.
 */
package com.ralvetix.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.NativeCore
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.fipsDataStore
import com.ralvetix.app.nostr.NostrSignerPreferences
import com.ralvetix.app.nostr.signerDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backups = BackupManager(context)

    // The stores outlive a test in the sandbox: wiping them stands for a fresh install.
    @Before fun freshInstall() = runBlocking { wipe() }

    /**
     * Clears the server store (context.dataStore), the FIPS store and the signer store, which are
     * the three stores a restore writes back into.
     */
    private suspend fun wipe() {
        context.dataStore.edit { it.clear() }
        context.fipsDataStore.edit { it.clear() }
        context.signerDataStore.edit { it.clear() }
    }

    @Test fun backupRestoresServersIdentityAndSignerKeyOnAFreshInstall() = runBlocking {
        val servers = ServerPreferences(context)
        val home = ServerEntry("127.0.0.1", false, port = "8080", name = "Home")
        servers.setActiveServer(home)
        val identity = FipsNative.parseIdentity(FipsNative.generateIdentity())!!
        FipsPreferences(context).saveIdentity(identity)
        val signerKey = NostrSignerPreferences(context).generateSecret().getString("secret")
        // Sealed while the stores hold one server, one identity and one signer key.
        val envelope = backups.createBackup("correct horse")

        // Wiping after sealing means the restore lands on what amounts to a fresh install.
        wipe()
        // readBackup only decrypts and summarizes; nothing is written until restoreBackup receives
        // the payload.
        val (summary, payload) = backups.readBackup(envelope, "correct horse")
        // One server, a FIPS identity and a signer key, matching what was stored above.
        assertEquals(Triple(1, true, true), Triple(summary.serverCount, summary.hasFipsIdentity, summary.hasSignerKey))
        assertEquals(BackupManager.RestoreResult(1, true, true, true), backups.restoreBackup(payload))
        // The active server also comes back as the single saved server.
        assertEquals(listOf(home), servers.savedServers.first())
        assertEquals(home, servers.activeServer.first())
        assertEquals(identity, FipsPreferences(context).identity())
        assertEquals(signerKey, NostrSignerPreferences(context).secret())
    }

    @Test fun wrongPassphraseIsRefused() = runBlocking {
        val envelope = backups.createBackup("correct horse")
        val error = runCatching { backups.readBackup(envelope, "wrong horse") }.exceptionOrNull()
        assertTrue(error is BackupManager.BackupException)
    }

    @Test fun nodeBackupIsRefused() = runBlocking {
        // Sealed with the same passphrase, so the refusal comes from the payload's app field, and
        // the message starts with "Not a companion backup".
        val nodeEnvelope = NativeCore.backupEncrypt("""{"app":"archipelago-node","payloadVersion":1}""", "pw")
        val error = runCatching { backups.readBackup(nodeEnvelope, "pw") }.exceptionOrNull()
        assertTrue(error is BackupManager.BackupException)
        assertTrue(error!!.message!!.startsWith("Not a companion backup"))
    }
}
