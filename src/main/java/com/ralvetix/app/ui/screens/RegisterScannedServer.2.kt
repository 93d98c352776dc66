package com.ralvetix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.ralvetix.app.data.PairResult
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.fips.FipsManager

/**
 * Saves a scanned server, registers its FIPS node, and makes it the active server
 * when none is active yet.
 */
// Reads the activeServer State at call time (could be null).
suspend fun registerScannedServer(
    prefs: ServerPreferences,
    scan: PairResult.Success,
    webViewContext: Context,
    activeServer: State<ServerEntry?>,
) {
    val registered = prefs.upsertServer(scan.server)
    FipsManager.registerNode(webViewContext, scan.fips, registered.displayName())
    if (activeServer.value == null) prefs.setActiveServer(registered)
}
