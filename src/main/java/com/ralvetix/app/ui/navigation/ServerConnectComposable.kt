/*
 * Shows the server connect screen as a navigation destination, prefilled from a shared state
 * holder, and once a connection succeeds it opens web_view and drops server_connect from the back
 * stack.
 */
package com.ralvetix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.ui.screens.ServerConnectScreen

internal class ServerConnectComposable(
    private val navController: NavHostController,
    private val pairPrefillState: MutableState<ServerEntry?>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The prefill value is read during composition, so a change to pairPrefillState recomposes
        // the screen with the new entry, and null is passed on as is.
        ServerConnectScreen(
            onConnectSuccess = { navController.navigate("web_view") { popUpTo("server_connect") { inclusive = true } } },
            prefill = pairPrefillState.value,
        )
    }
}
