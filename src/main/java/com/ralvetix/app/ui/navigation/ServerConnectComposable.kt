package com.ralvetix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.ui.screens.ServerConnectScreen

/**
 * Back-stack entry for "server_connect". It reads the prefill from shared state on each call.
 */
internal class ServerConnectComposable(
    private val navController: NavHostController,
    private val pairPrefillState: MutableState<ServerEntry?>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        animatedScope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C255@10717L295:NavGraph.kt#k3gx7")
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1016647757, changed, -1, "com.ralvetix.app.ui.navigation.AppNavHost.<anonymous>.<anonymous> (NavGraph.kt:255)")
        }
        ServerConnectScreen(
            onConnectSuccess = { navController.navigate("web_view") { popUpTo("server_connect") { inclusive = true } } },
            prefill = pairPrefillState.value,
            composer = composer,
            changed = 0,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
