/*
 * Reads a chosen backup file off the main thread and opens it with the current passphrase. The
 * summary and payload are stored as a restore preview. The busy flag stays true for the whole run
 * and is cleared in every case. Any failure shows as an error status instead of being thrown.
 */
package com.ralvetix.app.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ralvetix.app.data.BackupManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun importBackup(
    backupManager: BackupManager,
    backupBusy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    passphrase: MutableState<String>,  // read via .value, not a copy
    restorePreview: MutableState<Pair<BackupManager.PayloadSummary, JSONObject>?>,
    status: MutableState<String>,
    statusError: MutableState<Boolean>
) {
    backupBusy.value = true
    try {
        val envelope = withContext(Dispatchers.IO) { readBackupEnvelope(context, uri) }
        // readBackup runs on the caller's dispatcher; only the file read moves to IO.
        val (summary, payload) = backupManager.readBackup(envelope, passphrase.value)
        restorePreview.value = summary to payload
    } catch (e: Exception) {
        say(status, statusError, e.message ?: "restore failed", true)
    } finally {
        backupBusy.value = false
    }
}

// Sets the status message and its error flag together, so the colour always fits the message.
internal fun say(status: MutableState<String>, statusError: MutableState<Boolean>, message: String, error: Boolean) {
    status.value = message
    statusError.value = error
}
