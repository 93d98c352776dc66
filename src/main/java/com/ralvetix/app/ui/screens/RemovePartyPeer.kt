/*
 * Removes a party peer from the preferences and then asks FipsManager for a mesh restart.
 */
package com.ralvetix.app.ui.screens

import android.content.Context

import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.PartyPeer

internal suspend fun removePartyPeer(
    preferences: FipsPreferences,
    peer: PartyPeer,
    context: Context,
) {
    // Only the peer's npub is passed, so removal is keyed on that field alone.
    preferences.removePartyPeer(peer.npub)
    FipsManager.requestMeshRestart(context)
}
