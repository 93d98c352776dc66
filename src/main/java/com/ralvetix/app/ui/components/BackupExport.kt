/*
 * Runs one export: it sets the busy flag, gets the backup text from BackupManager, writes it as
 * UTF-8 bytes to the URI, then sets a message and an error flag. The busy flag is reset in
 * finally, whatever the outcome.
 */
package com.ralvetix.app.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralvetix.app.data.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates an encrypted backup with the entered passphrase and writes it to the
// chosen destination, reporting the outcome in the status state.
internal suspend fun exportBackup(
    backupManager: BackupManager,
    backupBusy: MutableState<Boolean>,
    backupPass: MutableState<String>,
    context: Context,
    uri: Uri,
    backupStatus: MutableState<String>,
    backupStatusIsError: MutableState<Boolean>
) {
    backupBusy.value = true
    try {
        val envelope = backupManager.createBackup(backupPass.value)
        // Only the write moves to the IO dispatcher; createBackup runs in the caller's context.
        withContext(Dispatchers.IO) {
            val stream = context.contentResolver.openOutputStream(uri)
                ?: throw BackupManager.BackupException("could not open the destination file")
            stream.use { out -> out.write(envelope.toByteArray(Charsets.UTF_8)) }
        }
        backupStatus.value = "Saved — keep the file and the passphrase somewhere safe."
        backupStatusIsError.value = false
    } catch (e: Exception) {
        backupStatus.value = e.message ?: "backup failed"
        backupStatusIsError.value = true
    } finally {
        backupBusy.value = false
    }
}
