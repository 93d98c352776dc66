/*
 * Saves the name state's current text as the party name; the value is read at the moment of the
 * call.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvetix.app.fips.FipsPreferences

internal suspend fun savePartyName(
    preferences: FipsPreferences,
    name: MutableState<String>,
) {
    preferences.setPartyName(name.value)
}
