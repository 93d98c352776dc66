package com.ralvetix.app.ui.screens

import androidx.compose.runtime.State

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.network.InputWebSocket

/**
 * Saves an edit: updates the entry; if the edited one is the active server, disconnects and
 * activates the new entry.
 */
internal suspend fun updateAndReconnect(
    prefs: ServerPreferences,
    original: ServerEntry,
    updated: ServerEntry,
    ws: InputWebSocket,
    activeServer: State<ServerEntry?>
) {
    prefs.updateSavedServer(original, updated)
    // Matches by serialized form against the original, the entry as it was before editing.
    if (original.serialize() == activeServer.value?.serialize()) {
        // Drops the connection built from the old settings before activating the new ones.
        ws.disconnect()
        prefs.setActiveServer(updated)
    }
}
