/*
 * Creates a new secret through the preferences, puts the returned JSON in keyInfo for the UI, then
 * has BunkerManager refresh its state with the context.
 */
package com.ralvetix.app.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralvetix.app.nostr.BunkerManager
import com.ralvetix.app.nostr.NostrSignerPreferences

import org.json.JSONObject

// Any failure, including the bunker refresh, is shown as the key error.
internal suspend fun generateKey(
    prefs: NostrSignerPreferences,
    context: Context,
    keyInfo: MutableState<JSONObject?>,
    keyError: MutableState<String?>,
) {
    try {
        // keyInfo is set before the refresh, so if the refresh fails the new key stays shown
        // beside the error.
        keyInfo.value = prefs.generateSecret()
        keyError.value = null
        BunkerManager.refreshState(context)
    } catch (e: Exception) {
        keyError.value = e.message ?: "could not generate a key"
    }
}
