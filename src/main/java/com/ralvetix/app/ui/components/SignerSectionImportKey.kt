/*
 * Imports the text held in importText as a secret, puts the returned JSON in keyInfo, clears the
 * input and the error, then has BunkerManager refresh.
 */
package com.ralvetix.app.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralvetix.app.nostr.BunkerManager
import com.ralvetix.app.nostr.NostrSignerPreferences

import org.json.JSONObject

// Any failure, including the bunker refresh, is shown as the key error.
internal suspend fun importKey(
    prefs: NostrSignerPreferences,
    context: Context,
    importText: MutableState<String>,
    keyInfo: MutableState<JSONObject?>,
    keyError: MutableState<String?>,
) {
    try {
        // If importSecret throws, importText keeps the typed value so the user can correct it.
        keyInfo.value = prefs.importSecret(importText.value)
        importText.value = ""
        keyError.value = null
        BunkerManager.refreshState(context)
    } catch (e: Exception) {
        keyError.value = e.message ?: "not a valid nsec"
    }
}
