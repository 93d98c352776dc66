package com.ralvetix.app.ui.screens

import android.content.Intent
import android.net.Uri

private class OpenUrlAction(private val context: android.content.Context) : (String) -> Unit {
    override fun invoke(url: String) {
        // Errors such as no app to handle the link are silently ignored.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Required when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (_: Exception) {}
    }
}

/** Opens [url] outside the app, in the system browser or the app that handles it. */
fun openExternalUrl(context: android.content.Context, url: String) = OpenUrlAction(context)(url)
