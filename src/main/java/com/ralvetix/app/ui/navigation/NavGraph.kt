package com.ralvetix.app.ui.navigation

import android.app.Activity
import android.net.VpnService
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralvetix.app.data.PairResult
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.ServerQrParser
import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.ui.components.LaunchLoadingScreen
import com.ralvetix.app.ui.components.SignerLaunch
import com.ralvetix.app.ui.screens.FlareScreen
import com.ralvetix.app.ui.screens.MeshPartyScreen
import com.ralvetix.app.ui.screens.RemoteInputScreen
import com.ralvetix.app.ui.screens.WebViewScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Nav graph for the app. The start destination is picked from the persisted launch
 * state (intro, node picker, web view or server connect).
 */
@Composable
fun AppNavHost(
    pairUri: String? = null,
    onPairUriConsumed: () -> Unit = {},
    onReady: () -> Unit = {},
    onRetryLaunch: () -> Unit = {},
) {
    val context = LocalContext.current
    val prefs = remember { ServerPreferences(context) }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()

    // The three launch inputs (introSeen, activeServer, savedServers) come from one
    // launch-state snapshot.
    val launchState by prefs.launchState.collectAsState(initial = null)
    val introSeen = launchState?.introSeen
    val activeServer = launchState?.activeServer
    // Treated as empty until the snapshot arrives, which never counts as a pending node choice.
    val savedServers = launchState?.savedServers ?: emptyList()

    // Signal readiness once the snapshot is there; while it is missing, signal after a
    // short delay and flag the launch as slow after 8 seconds.
    val launchSlow = remember { mutableStateOf(false) }
    // Keyed on the snapshot: when it arrives, the pending delays are cancelled, launchSlow is
    // cleared and onReady runs again. onReady can therefore be called twice, once after 250 ms and
    // once on arrival.
    LaunchedEffect(launchState) {
        if (launchState == null) {
            delay(250)
            onReady()
            delay(8_000)
            launchSlow.value = true
            Log.w("ArchipelagoLaunch", "Saved-node launch state delayed beyond 8 seconds")
            return@LaunchedEffect
        }
        launchSlow.value = false
        onReady()
    }

    // Entry from pair-link onboarding that still needs a password; prefills the
    // connect screen.
    val pairPrefill = remember { mutableStateOf<ServerEntry?>(null) }

    // VPN consent: when FipsManager raises consentNeeded, ask the OS for VPN permission
    // and start the service once it is granted.
    val consentNeeded by FipsManager.consentNeeded.collectAsState()
    val vpnConsentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        FipsManager.consentHandled()
        if (result.resultCode == Activity.RESULT_OK) FipsManager.startService(context)
    }
    LaunchedEffect(consentNeeded) {
        if (!consentNeeded) return@LaunchedEffect
        // VpnService.prepare returns null when this app already holds VPN permission, so no dialog
        // is needed.
        val intent = VpnService.prepare(context)
        if (intent == null) {
            // Already granted — proceed silently.
            FipsManager.consentHandled()
            FipsManager.startService(context)
        } else {
            vpnConsentLauncher.launch(intent)
        }
    }

    // Show the loading screen until the launch-state snapshot has arrived.
    if (introSeen == null) {
        // Returning here means the node-choice, FIPS and pair-link effects and the NavHost are not
        // composed until the snapshot arrives.
        LaunchLoadingScreen(slow = launchSlow.value, onRetry = onRetryLaunch)
        return
    }

    // Multiple bookmarks means FIPS must not auto-start before the user says which
    // node they want. One saved node is unambiguous, so normal launch stays automatic.
    val needsNodeChoice = introSeen == true &&
        !LaunchGate.nodeChoiceMade &&
        savedServers.size > 1

    // Wake the FIPS transport only for a FIPS node and only when no node choice is
    // pending; re-run when the active node changes.
    LaunchedEffect(needsNodeChoice, activeServer?.npub, activeServer?.meshIp) {
        if (!needsNodeChoice && activeServer?.isFipsNode == true) {
            // fipsNodeWork runs off the main thread; leaving the composition cancels it.
            withContext(Dispatchers.IO) { fipsNodeWork(context) }
        }
    }

    // Handle an incoming pair link.
    LaunchedEffect(pairUri) {
        val raw = pairUri ?: return@LaunchedEffect
        // A nostrconnect:// signer request goes to the web view via SignerLaunch
        // instead of pairing a server.
        if (raw.startsWith("nostrconnect://")) {
            prefs.markIntroSeen()
            SignerLaunch.pendingUri.value = raw
            navController.navigate("web_view") { popToWebView() }
            onPairUriConsumed()
            return@LaunchedEffect
        }
        when (val result = ServerQrParser.parse(raw)) {
            is PairResult.Success -> {
                prefs.markIntroSeen()
                // Use the entry returned by upsertServer, not result.server, for the display name
                // and the active server.
                val saved = prefs.upsertServer(result.server)
                // Register the paired node with the FIPS transport.
                FipsManager.registerNode(context, result.fips, saved.displayName())
                // A blank password sends the user to the connect screen; a non-empty one connects
                // straight away.
                if (saved.password.isBlank()) {
                    // No password yet: prefill the connect screen with the paired entry.
                    pairPrefill.value = saved
                    navController.navigate("server_connect") { serverConnectOptions() }
                } else {
                    prefs.setActiveServer(saved)
                    navController.navigate("web_view") { webViewOptions() }
                }
            }
            else -> Unit // not a pair link; ignore quietly
        }
        // Consumed once handled, a link that fails to parse too, so it is dropped rather than
        // retried; not before, as clearing it restarts this effect and would cancel the handling.
        onPairUriConsumed()
    }

    // Start destination is decided once, after the launch-state snapshot has resolved.
    val startDestination = remember {
        when {
            introSeen == false -> "intro"
            needsNodeChoice -> "node_picker"
            activeServer != null -> "web_view"
            else -> "server_connect"
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        composable(Routes.NODE_PICKER) {
            NodePickerComposable(savedServers, activeServer, scope, prefs, navController, context)(this, it)
        }
        composable(Routes.INTRO) {
            IntroComposable(scope, prefs, navController)(this, it)
        }
        composable(Routes.SERVER_CONNECT) {
            ServerConnectComposable(navController, pairPrefill)(this, it)
        }
        composable(Routes.WEB_VIEW) {
            WebViewScreen(activeServer, navController, scope, prefs)
        }
        composable(
            route = "remote_input?keyboard={keyboard}",
            arguments = listOf(
                navArgument("keyboard") {
                    type = NavType.BoolType
                    // The default lets a bare "remote_input" route, with no query, match this
                    // destination.
                    defaultValue = false
                },
            ),
        ) {
            RemoteInputScreen(
                onBack = { navController.popBackStack() },
                onLogoutHome = LaunchClearActiveServer(scope, prefs, navController),
                onMeshParty = { navController.navigate(Routes.MESH_PARTY) },
                startInKeyboard = it.arguments?.getBoolean("keyboard") == true,
            )
        }
        composable(Routes.MESH_PARTY) {
            MeshPartyScreen(onBack = { navController.popBackStack() }, onOpenFlare = { navController.navigate(Routes.FLARE) })
        }
        composable(Routes.FLARE) {
            FlareScreen(onBack = { navController.popBackStack() })
        }
    }
}
