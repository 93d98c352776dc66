/*
 * Applies an already decrypted backup JSON and turns the restore result into one status line,
 * while the busy flag brackets the call and is reset in finally.
 */
package com.ralvetix.app.ui.components

import androidx.compose.runtime.MutableState
import com.ralvetix.app.data.BackupManager
import org.json.JSONObject

// Restores a decrypted backup payload through BackupManager, clears the restore
// form and reports the outcome in the status state. The app has to be restarted
// afterwards to reconnect.
internal suspend fun restoreBackupPayload(
    backupManager: BackupManager,
    decrypted: JSONObject,
    restoreBusy: MutableState<Boolean>,
    restorePlain: MutableState<Pair<BackupManager.PayloadSummary, JSONObject>?>,
    restorePass: MutableState<String>,
    restoreConfirm: MutableState<String>,
    restoreStatus: MutableState<String>,
    restoreStatusIsError: MutableState<Boolean>
) {
    restoreBusy.value = true
    try {
        val result = backupManager.restoreBackup(decrypted)
        // The form fields are cleared only after restoreBackup returns; on an exception they keep
        // their values.
        restorePlain.value = null
        restorePass.value = ""
        restoreConfirm.value = ""
        // With 2 servers restored, activeSet true and both key flags false, the status reads
        // "Restored 2 node(s), set active. Restart the app to reconnect."
        val parts = buildList {
            add("Restored ${result.serversRestored} node(s)")
            if (result.activeSet) add("set active")
            if (result.fipsIdentityRestored) add("mesh identity")
            if (result.signerKeyRestored) add("signer key")
        }
        restoreStatus.value =
            "${parts.joinToString(", ")}. Restart the app to reconnect."
        restoreStatusIsError.value = false
    } catch (e: Exception) {
        // An exception with a null message falls back to a fixed text.
        restoreStatus.value = e.message ?: "restore failed"
        restoreStatusIsError.value = true
    } finally {
        restoreBusy.value = false
    }
}
