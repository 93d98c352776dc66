package com.ralvetix.app.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralvetix.app.nostr.BunkerManager
import com.ralvetix.app.nostr.NostrSignerPreferences

import org.json.JSONObject

// Any failure, including the bunker refresh, is shown as the key error.
internal suspend fun importKeyTwo(
    prefs: NostrSignerPreferences,
    context: Context,
    importText: MutableState<String>,
    keyInfo: MutableState<JSONObject?>,
    keyError: MutableState<String?>,
) {
    try {
        keyInfo.value = prefs.importSecret(importText.value)
        // Emptied only once importSecret succeeds; on failure the entered text is kept.
        importText.value = ""
        keyError.value = null
        // Failure here still shows the imported key, plus an error message.
        BunkerManager.refreshState(context)
    } catch (e: Exception) {
        keyError.value = e.message ?: "not a valid nsec"
    }
}
