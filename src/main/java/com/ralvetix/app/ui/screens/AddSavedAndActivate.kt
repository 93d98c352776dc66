package com.ralvetix.app.ui.screens

import androidx.compose.runtime.State

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences

/** Manual add: saves the entry and activates it when needed. */
internal suspend fun addSavedAndActivate(
    prefs: ServerPreferences,
    entry: ServerEntry,
    activeServer: State<ServerEntry?>
) {
    prefs.addSavedServer(entry)
    // Activates only when nothing is active; an existing selection is kept.
    if (activeServer.value == null) prefs.setActiveServer(entry)
}
