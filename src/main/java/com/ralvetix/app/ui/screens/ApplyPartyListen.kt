/*
 * Saves the party-listen flag in the preferences and then asks FipsManager for a mesh restart, in
 * that order.
 */
package com.ralvetix.app.ui.screens

import android.content.Context

import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.fips.FipsPreferences

internal suspend fun applyPartyListen(
    preferences: FipsPreferences,
    on: Boolean,
    context: Context,
) {
    preferences.setPartyListen(on)
    FipsManager.requestMeshRestart(context)
}
