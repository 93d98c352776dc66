/*
 * Shows the intro screen as a navigation destination, and when the user continues it marks the
 * intro as seen and opens server_connect.
 */
package com.ralvetix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.ui.screens.IntroScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IntroComposable(
    private val scope: CoroutineScope,
    private val prefs: ServerPreferences,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // markIntroSeen is called before navigate in the same coroutine, and the inclusive pop
        // removes intro itself, so Back cannot return to it.
        IntroScreen(
            onContinue = { scope.launch { prefs.markIntroSeen(); navController.navigate("server_connect") { popUpTo("intro") { inclusive = true } } } },
        )
    }
}
