package com.ralvetix.app.ui.components

import android.content.Context
import android.net.Uri
import com.ralvetix.app.data.BackupManager

// Reads the picked backup file into memory as a UTF-8 string.
internal suspend fun readBackupEnvelope(context: Context, uri: Uri): String {
    // A null stream from the provider becomes a BackupException with a readable message.
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw BackupManager.BackupException("could not read the selected file")
    return stream.use { input -> input.readBytes().decodeToString() }
}
