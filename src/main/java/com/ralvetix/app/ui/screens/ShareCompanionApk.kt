package com.ralvetix.app.ui.screens

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shares the installed app's package: copied into the cache dir, the FileProvider's root, and
 * handed to a share sheet.
 */
internal suspend fun shareCompanionApk(context: Context) {
    val apk = withContext(Dispatchers.IO) {
        File(context.applicationInfo.sourceDir)
            .copyTo(File(context.cacheDir, "share/archipelago-companion.apk"), overwrite = true)
    }
    val uri = FileProvider.getUriForFile(context, "com.ralvetix.app.fileprovider", apk)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/vnd.android.package-archive")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
