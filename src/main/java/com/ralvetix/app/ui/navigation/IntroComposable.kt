package com.ralvetix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.ui.screens.IntroScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Back-stack entry for the intro route. Continuing records that the intro was seen, then opens
 * "server_connect".
 */
internal class IntroComposable(
    private val scope: CoroutineScope,
    private val prefs: ServerPreferences,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        animatedScope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C242@10301L348:NavGraph.kt#k3gx7")
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1768196910, changed, -1, "com.ralvetix.app.ui.navigation.AppNavHost.<anonymous>.<anonymous> (NavGraph.kt:242)")
        }
        IntroScreen(
            onContinue = { scope.launch { prefs.markIntroSeen(); navController.navigate("server_connect") { popUpTo("intro") { inclusive = true } } } },
            composer = composer,
            changed = 0,
        )
        // Closes the trace section opened above, under the same isTraceInProgress check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
