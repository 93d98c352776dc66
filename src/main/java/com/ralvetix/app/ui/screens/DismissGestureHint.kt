package com.ralvetix.app.ui.screens

import com.ralvetix.app.data.ServerPreferences

/** Marks the gesture hint as seen. */
suspend fun dismissGestureHint(prefs: ServerPreferences) {
    prefs.markGestureHintSeen()
}
