package com.ralvetix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.network.InputWebSocket

/**
 * Removal: removes the entry; stays if other servers remain, otherwise disconnects, clears the
 * active server and goes back.
 */
internal suspend fun removeAndClose(
    prefs: ServerPreferences,
    server: ServerEntry,
    ws: InputWebSocket,
    onBack: () -> Unit,
    savedServers: State<List<ServerEntry>>,
    showModal: MutableState<Boolean>
) {
    prefs.removeSavedServer(server)
    // The state snapshot may still hold the removed entry, so it is excluded by serialized form.
    val remaining = savedServers.value.count { it.serialize() != server.serialize() }
    // Other servers remain: stay on screen with the connection untouched.
    if (remaining > 0) return
    ws.disconnect()
    prefs.clearActiveServer()
    showModal.value = false
    onBack()
}
