/*
 * Drives the backup page inside OpenMenu from end to end. The steps are passphrase checks, saving
 * an encrypted file, a failed and a good verify, and a restore into the server list. A fake
 * ActivityResultRegistry answers every document picker with one content URI, and the shadow
 * content resolver maps that URI to a real file in filesDir, so the saved bytes are the ones read
 * back.
 */
package com.ralvetix.app.ui.components

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.NativeCore
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupPageTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The system document picker: every save or open dialog answers with one document, [file]. */
    private class Picker(val file: File) : ActivityResultRegistry() {
        // The same URI serves both the save picker and the open picker.
        val document: Uri = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // The URI is returned at once as the result, whatever the contract or input.
            dispatchResult(requestCode, document)
        }
    }

    /**
     * The first text field takes the passphrase and the second takes its confirmation.
     */
    private fun passphrases(first: String, second: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(first)
        fields[1].performTextReplacement(second)
    }

    @Test fun backupIsSavedVerifiedAndRestoredOntoAFreshInstall() {
        // The test needs the native crypto library to be loaded.
        assertTrue(NativeCore.available)
        val prefs = ServerPreferences(context)
        val nodes = listOf(ServerEntry("127.0.0.1", false, "8080", "pw", "Alpha"), ServerEntry("beta.local", true, name = "Beta"))
        runBlocking {
            // Clears the saved and active servers, then stores the two nodes that the backup will
            // hold.
            prefs.savedServers.first().forEach { prefs.removeSavedServer(it) }
            prefs.clearActiveServer()
            nodes.forEach { prefs.addSavedServer(it) }
        }
        val picker = Picker(File(context.filesDir, "backup.json"))
        // Writes and reads on the picker URI go to the same file, so saving and opening share its
        // contents.
        shadowOf(context.contentResolver).apply {
            registerOutputStreamSupplier(picker.document) { FileOutputStream(picker.file) }
            registerInputStreamSupplier(picker.document) { FileInputStream(picker.file) }
        }
        // OpenMenu's launchers find the picker through LocalActivityResultRegistryOwner.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = picker }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { OpenMenu() } }
        compose.tap("BACKUP ▶")

        // A passphrase that is too short, and then a mismatched pair, are each refused with their
        // own message.
        passphrases("short", "short")
        compose.tap("Save backup file")
        compose.shows("Use at least 8 characters", substring = true)
        passphrases("correct horse", "correct h0rse")
        compose.tap("Save backup file")
        compose.shows("The two passphrases don't match.")
        // Once the pair matches and has at least eight characters, the picker's file is written.
        passphrases("correct horse", "correct horse")
        compose.tap("Save backup file")
        compose.waitForText("Saved — keep the file and the passphrase somewhere safe.")
        // The saved file names its cipher in plain text.
        assertTrue(picker.file.readText().contains("aes-256-gcm"))

        // A fresh install: no saved nodes.
        runBlocking { nodes.forEach { prefs.removeSavedServer(it) } }
        // Restoring reads only the first field, so the second is left blank.
        passphrases("wrong horse", "")
        compose.tap("Choose backup file")
        compose.waitForText("wrong passphrase or damaged backup")
        passphrases("correct horse", "")
        compose.tap("Choose backup file")
        // Verification reports the node count before anything is restored.
        compose.waitForText("Backup verified — 2 node(s).")
        compose.tap("Restore onto this phone")
        compose.waitForText("Restored 2 node(s). Restart the app to reconnect.")
        // The restored list comes back in name order, Alpha then Beta.
        assertEquals(nodes.sortedBy { it.name }, runBlocking { prefs.savedServers.first() })
    }
}
