/*
 * Hosts the signed-in node: KioskDashboard races the node's start URLs, keeps one kiosk WebView
 * per node key, and recovers failed loads through KioskWebViewClient and WebLoadRecovery.
 * WebViewScreen wraps it with the hub menu, which it opens on a three-finger hold or when a signer
 * link waits. It also shows the first-run hint dialog and the Bump dialog. Menu actions write to
 * ServerPreferences or navigate. Switching node or clearing the cache changes the key around the
 * dashboard, which drops its remembered state and builds it again. The KioskWebView.onQr*
 * callbacks are installed by the live dashboard and reset to no-ops when it leaves.
 */
package com.ralvetix.app.ui.screens

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.ralvetix.app.R
import com.ralvetix.app.bump.BumpScreen
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.ui.components.MeshLoadingScreen
import com.ralvetix.app.ui.components.NESMenu
import com.ralvetix.app.ui.components.QrScannerOverlay
import com.ralvetix.app.ui.components.SignerLaunch
import com.ralvetix.app.ui.components.threeFingerHold
import com.ralvetix.app.ui.navigation.LaunchClearActiveServer
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.ErrorRed
import com.ralvetix.app.ui.theme.SurfaceBlack
import com.ralvetix.app.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app's main screen ("web_view"): the active node's dashboard in the kiosk WebView, the in-app
 * browser over it for the node's apps, the first-run gesture hint, and the hub menu on a
 * three-finger hold. A nostrconnect:// request waiting in [SignerLaunch] opens the menu's signer
 * page, with or without a node.
 */
@Composable
fun WebViewScreen(
    activeServer: ServerEntry?,
    navController: NavHostController,
    scope: CoroutineScope,
    prefs: ServerPreferences,
) {
    val context = LocalContext.current
    // Feeds the menu's server list; it starts empty until the flow emits.
    val savedServers by prefs.savedServers.collectAsState(initial = emptyList())
    // Starts as true so the hint dialog can't flash before the stored value is read.
    val hintSeen by prefs.gestureHintSeen.collectAsState(initial = true)
    // Only the destination on top takes a waiting signer link: the one that the link's navigation
    // pops would clear it and go.
    val signerUri = SignerLaunch.pendingUri.collectAsState().value
        .takeIf { navController.currentBackStackEntry === LocalLifecycleOwner.current }
    // The menu's lambdas run later in coroutines and read active.value, so they see the active
    // server at that time, not the one captured when they were built.
    val active = rememberUpdatedState(activeServer)
    // Shared with the dashboard and routeOutbound; a non-null value draws the in-app browser over
    // the dashboard.
    val inAppLaunch = remember { mutableStateOf<InAppLaunch?>(null) }
    // Bumped by the menu's clear-cache action: the dashboard starts over.
    val reload = remember { mutableIntStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }
    var showBump by remember { mutableStateOf(false) }
    // Each new non-null link opens the menu. Clearing it through onSignerPairHandled does not
    // close the menu again.
    LaunchedEffect(signerUri) { if (signerUri != null) menuOpen = true }
    // The menu is closed before navigating, so it isn't left open when the user comes back.
    fun go(route: String) {
        menuOpen = false
        navController.navigate(route)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(SurfaceBlack)
            .threeFingerHold { menuOpen = true },
    ) {
        // Keying on the server and the reload count rebuilds the dashboard from scratch when
        // either changes, running its remember blocks again. With no active server nothing is
        // drawn under the menu.
        if (activeServer != null) key(activeServer, reload.intValue) { KioskDashboard(activeServer, inAppLaunch) }
        if (!hintSeen) {
            // The trailing Unit makes the lambda return Unit instead of the launched Job, matching
            // both onDismissRequest and onClick.
            val dismiss = { scope.launch { dismissGestureHint(prefs) }; Unit }
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.gesture_hint_got_it)) } },
                title = { Text(stringResource(R.string.gesture_hint_title)) },
                text = { Text(stringResource(R.string.gesture_hint_body)) },
            )
        }
        NESMenu(
            isOpen = menuOpen,
            servers = savedServers,
            activeServer = activeServer,
            onClose = { menuOpen = false },
            onConnectServer = { server -> menuOpen = false; scope.launch { prefs.setActiveServer(server) } },
            onActivateServer = { server -> scope.launch { addSavedAndActivate(prefs, server, active) } },
            onScanQR = { go("server_connect") },
            onSaveServer = { original, updated ->
                scope.launch {
                    // Saved first, then, if the edited entry is the active one, the updated copy
                    // is activated too, so the dashboard's key follows the edit.
                    prefs.updateSavedServer(original, updated)
                    if (original == active.value) prefs.setActiveServer(updated)
                }
            },
            onRemoveServer = { server -> scope.launch { prefs.removeSavedServer(server) } },
            onSetGamepadMode = { go("remote_input") },
            onSetKeyboardMode = { go("remote_input?keyboard=true") },
            onLuxorHub = { menuOpen = false },
            onMeshParty = { go("mesh_party") },
            onClearCache = {
                menuOpen = false
                KioskWebView.release()
                clearCompanionWebCache()
                reload.intValue++
            },
            onLogout = {
                menuOpen = false
                KioskWebView.release()
                LaunchClearActiveServer(scope, prefs, navController)()
            },
            onBump = { menuOpen = false; showBump = true },
            pendingSignerPair = signerUri,
            onSignerPairHandled = { SignerLaunch.pendingUri.value = null },
        )
        if (showBump) {
            // The origin the dashboard was loaded from, with the session cookie its sign-in left there.
            val origin = activeServer?.let { StartUrlCache.get(context, StartUrlCache.key(it.toUrl(), it.toMeshUrl())) }
            Dialog(onDismissRequest = { showBump = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                // The cookie falls back to an empty string when there is no origin or no cookie
                // for it; the node name falls back the same way.
                BumpScreen(
                    origin = origin,
                    cookie = origin?.let { CookieManager.getInstance().getCookie(it) }.orEmpty(),
                    nodeName = activeServer?.displayName().orEmpty(),
                    onClose = { showBump = false },
                )
            }
        }
    }
}

/**
 * The node's dashboard: races the cached, LAN and mesh origins behind the loading screen, loads the
 * winner in the kiosk WebView, and shows the error view with Retry when nothing answers or the load
 * gives up. Also the page's QR scanner and the in-app browser.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun KioskDashboard(server: ServerEntry, inAppLaunch: MutableState<InAppLaunch?>) {
    val context = LocalContext.current
    // The application context goes to the JS bridge, the client and the start-URL cache, while the
    // WebView itself is built with the screen's context.
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    val serverUrl = server.toUrl()
    val meshUrl = server.toMeshUrl()
    // One key covers the WebView pool, the start-URL cache and Bump.
    val cacheKey = StartUrlCache.key(serverUrl, meshUrl)
    // Fullscreen video is added to the window's root view so it covers the whole Compose tree.
    val root = LocalView.current.rootView as ViewGroup
    val fullscreen = remember(root) { WebViewFullscreen(root) }
    val cloudPip = rememberCloudVideoPip(fullscreen)
    // obtain returns a WebView for cacheKey and whether it is fresh. The lambda builds one with
    // JavaScript, DOM storage and the ArchipelagoQr bridge. With no remember key, this runs once
    // per dashboard built by the key above.
    val (webView, fresh) = remember {
        KioskWebView.obtain(context, cacheKey) { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                addJavascriptInterface(QrBridge(this, appContext), "ArchipelagoQr")
            }
        }
    }
    // A kept page starts without the loading screen.
    val isLoading = remember { mutableStateOf(fresh) }
    val hasError = remember { mutableStateOf(false) }
    // Seeded from the kept WebView's history; the client keeps it current afterwards.
    val kioskCanGoBack = remember { mutableStateOf(webView.canGoBack()) }
    val recoveringLoad = remember { mutableStateOf(false) }
    val triedMeshFallback = remember { mutableStateOf(false) }
    // Held here so the dispose step can cancel any recovery the client has in flight.
    val recoveryJob = remember { mutableStateOf<Job?>(null) }
    // A kept page is shown as it is; a new WebView or one without a page, and every Retry, starts
    // with the race.
    var attempt by remember { mutableIntStateOf(if (fresh) 1 else 0) }
    var qrOpen by remember { mutableStateOf(false) }
    var qrStatus by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Keyed on the WebView so the clients and bridges are wired once per instance. Since this runs
    // during composition, they are in place before LaunchedEffect(attempt) calls loadUrl.
    remember(webView) {
        // meshUrl may be null; origins then holds only the LAN URL.
        val origins = listOfNotNull(serverUrl, meshUrl)
        // Each WebView gets its own WebLoadRecovery, so retry counts never carry over between
        // nodes.
        webView.webViewClient = KioskWebViewClient(
            cloudPip, WebLoadRecovery(), recoveryJob, isLoading, hasError, kioskCanGoBack, serverUrl, meshUrl,
            server.password, recoveringLoad, scope, triedMeshFallback, appContext, context, inAppLaunch,
        )
        webView.webChromeClient = object : WebChromeClient() {
            // The page's fullscreen request and its end go through WebViewFullscreen, which also
            // reports the end back to the page.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) = fullscreen.show(view, callback)
            override fun onHideCustomView() = fullscreen.hide()
        }
        cloudPip.attach(webView, origins)
        CompanionAudioBridge.attach(webView, origins)
    }
    DisposableEffect(webView) {
        // The KioskWebView hooks are shared slots. The dashboard on screen fills them, and a new
        // scan request clears the old status first.
        KioskWebView.onQrOpen = { qrStatus = null; qrOpen = true }
        KioskWebView.onQrClose = { qrOpen = false }
        KioskWebView.onQrStatus = { message, isError -> qrStatus = message to isError }
        // On leaving, the slots go back to no-ops so a gone dashboard's state is never written.
        onDispose {
            recoveryJob.value?.cancel()
            KioskWebView.onQrOpen = NoOpAction
            KioskWebView.onQrClose = NoOpAction
            KioskWebView.onQrStatus = { _, _ -> }
        }
    }
    // Runs for attempt 1 on a fresh WebView and for each Retry; 0, a kept page, does nothing.
    // Example: a kept page shows as is, then Retry sets attempt to 1 and the race runs.
    LaunchedEffect(attempt) {
        if (attempt == 0) return@LaunchedEffect
        hasError.value = false
        isLoading.value = true
        // A new attempt may fall back to mesh again.
        triedMeshFallback.value = false
        // Races the cached URL, the mesh URL and the LAN URL; null means none answered, and the
        // error view shows.
        val start = raceStartUrls(StartUrlCache.get(appContext, cacheKey), meshUrl, serverUrl)
        if (start == null) {
            isLoading.value = false
            hasError.value = true
            return@LaunchedEffect
        }
        // The winner is cached before loading so the next start can try it first.
        StartUrlCache.put(appContext, cacheKey, start)
        webView.loadUrl(start)
    }
    // Kiosk history back applies only while no in-app browser is shown.
    BackHandler(enabled = kioskCanGoBack.value && inAppLaunch.value == null) { webView.goBack() }
    // Registered after the handler above, so when both are enabled, back leaves fullscreen first.
    BackHandler(enabled = fullscreen.isActive) { fullscreen.hide() }

    Box(Modifier.fillMaxSize()) {
        // The factory returns the obtained WebView instead of building a new one.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        // The error view wins over the loading screen; both cover the WebView, which stays
        // underneath.
        if (hasError.value) {
            Column(
                Modifier.fillMaxSize().background(SurfaceBlack).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.server_unreachable), color = TextPrimary, textAlign = TextAlign.Center)
                Button(
                    onClick = {
                        // Starts over: the race runs again without the origin that let us down.
                        StartUrlCache.invalidate(appContext, cacheKey)
                        attempt++
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BitcoinOrange, contentColor = SurfaceBlack),
                ) { Text(stringResource(R.string.retry)) }
            }
        } else if (isLoading.value) {
            MeshLoadingScreen(mesh = server.isFipsNode, nodeName = server.displayName())
        }
        // The page opened the scanner: the scanned text goes back to it, and the page closes it.
        key(qrStatus) {
            // Keyed on qrStatus, so each new status from the page rebuilds the overlay. Scanning
            // does not close it.
            QrScannerOverlay(
                isOpen = qrOpen,
                onClose = { qrOpen = false },
                onScanned = { text ->
                    webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('archipelago-qr-scan', {detail: ${JSONObject.quote(text)}}));",
                        null,
                    )
                },
            )
        }
        // The page's status line shows only while the scanner is open, in red when it is an error.
        qrStatus?.takeIf { qrOpen }?.let { (message, isError) ->
            Text(
                message,
                Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.safeDrawing).padding(top = 72.dp).fillMaxWidth(),
                color = if (isError) ErrorRed else TextPrimary,
                textAlign = TextAlign.Center,
            )
        }
        // Drawn last, on top of everything, and its BackHandler, registered last, closes it before
        // any other back action.
        inAppLaunch.value?.let { launch ->
            BackHandler { inAppLaunch.value = null }
            AppBrowser(launch, serverUrl, meshUrl, onClose = { inAppLaunch.value = null })
        }
    }
}
