package com.ralvetix.app.ui.screens

import androidx.compose.runtime.State

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.network.InputWebSocket

/**
 * 保存修改：更新条目；若正编辑的是当前激活服务器，则断开并激活新条目。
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
