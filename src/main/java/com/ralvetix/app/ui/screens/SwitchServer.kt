package com.ralvetix.app.ui.screens

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.network.InputWebSocket

/** Switches servers: drops the current connection and activates the chosen entry. */
internal suspend fun switchServer(
    ws: InputWebSocket,
    prefs: ServerPreferences,
    entry: ServerEntry
) {
    // Closes the old connection before the active server changes.
    ws.disconnect()
    prefs.setActiveServer(entry)
}
