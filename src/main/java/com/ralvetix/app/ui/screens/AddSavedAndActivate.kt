package com.ralvetix.app.ui.screens

import androidx.compose.runtime.State

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences

/** 手动添加：保存并按需激活。 */
internal suspend fun addSavedAndActivate(
    prefs: ServerPreferences,
    entry: ServerEntry,
    activeServer: State<ServerEntry?>
) {
    prefs.addSavedServer(entry)
    // Activates only when nothing is active; an existing selection is kept.
    if (activeServer.value == null) prefs.setActiveServer(entry)
}
