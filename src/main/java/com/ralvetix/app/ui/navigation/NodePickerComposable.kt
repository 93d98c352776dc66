/*
 * Shows the node picker screen for the saved servers. Choosing a node sets the launch gate flag,
 * stores that node as active, starts or stops the FIPS service on the IO dispatcher, then opens
 * the web view on a cleared back stack. Managing nodes sets the same flag and opens server connect
 * on top of the picker.
 */
package com.ralvetix.app.ui.navigation

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.ui.screens.NodePickerScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NodePickerComposable(
    private val savedServers: List<ServerEntry>,
    private val activeServer: ServerEntry?,
    private val coroutineScope: CoroutineScope,
    private val prefs: ServerPreferences,
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        NodePickerScreen(
            nodes = savedServers,
            activeNode = activeServer,
            onSelectNode = { server ->
                LaunchGate.nodeChoiceMade = true
                coroutineScope.launch {
                    // This runs before the FIPS step and the navigation, in the same coroutine.
                    prefs.setActiveServer(server)
                    // Run the FIPS service only when the chosen node needs it.
                    withContext(Dispatchers.IO) {
                        // A FIPS node gets the auto-start path; any other node stops the service.
                        if (server.isFipsNode) {
                            FipsManager.autoStartIfReady(context)
                        } else {
                            FipsManager.stopService(context)
                        }
                    }
                    navController.navigate("web_view") {
                        // Inclusive popUpTo(0) clears the whole back stack, so the picker is not
                        // kept below the web view.
                        popUpTo(0) { inclusive = true }
                    }
                }
            },
            onManageNodes = {
                LaunchGate.nodeChoiceMade = true
                navController.navigate("server_connect")
            },
        )
    }
}
