package com.ralvetix.app.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.ralvetix.app.data.PairResult
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.fips.FipsManager

/** Successful pairing: saves the entry, registers the node, and activates it when no server is active. */
internal suspend fun registerScannedServer(
    prefs: ServerPreferences,
    scan: PairResult.Success,
    context: Context,
    activeServer: State<ServerEntry?>
) {
    // The stored entry, not scan.server, is used so the node gets the saved name.
    val entry = prefs.upsertServer(scan.server)
    FipsManager.registerNode(context, scan.fips, entry.displayName())
    // Never replaces an already active server.
    if (activeServer.value == null) prefs.setActiveServer(entry)
}
