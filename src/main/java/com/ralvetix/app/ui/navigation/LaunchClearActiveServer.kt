/*
 * A no-argument callback that clears the active server in the preferences and then navigates to
 * server_connect.
 */
package com.ralvetix.app.ui.navigation

import androidx.navigation.NavHostController
import com.ralvetix.app.data.ServerPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchClearActiveServer(
    private val scope: CoroutineScope,
    private val prefs: ServerPreferences,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // clearActiveServer is called before navigate in one coroutine, so the route changes only
        // after clearing.
        scope.launch { prefs.clearActiveServer(); navController.navigate("server_connect") { popUpTo(0) { inclusive = true } } }
    }}
