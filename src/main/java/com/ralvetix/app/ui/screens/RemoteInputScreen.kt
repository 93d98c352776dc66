package com.ralvetix.app.ui.screens

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralvetix.app.data.PairResult
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.ServerQrParser
import com.ralvetix.app.network.ConnectionState
import com.ralvetix.app.network.InputWebSocket
import com.ralvetix.app.ui.components.NESController
import com.ralvetix.app.ui.components.NESKeyboard
import com.ralvetix.app.ui.components.NESMenu
import com.ralvetix.app.ui.components.NESPortraitController
import com.ralvetix.app.ui.components.QrScannerOverlay
import com.ralvetix.app.ui.components.SettingsBtn
import com.ralvetix.app.ui.components.StyleBtn
import com.ralvetix.app.ui.components.Trackpad
import com.ralvetix.app.ui.components.paletteFor
import com.ralvetix.app.ui.theme.ControllerStyle
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.ErrorRed
import com.ralvetix.app.ui.theme.SuccessGreen
import com.ralvetix.app.ui.theme.TextMuted
import kotlinx.coroutines.launch

/**
 * Main screen for keyboard/mouse input remote control.
 * Manages WebSocket connection, mode switching (NES vs Manual), and displays
 * the NES-themed controller or keyboard+trackpad based on user preference.
 */
@Composable
fun RemoteInputScreen(
    onBack: () -> Unit,
    onLogoutHome: () -> Unit = {},
    onMeshParty: (() -> Unit)? = null,
    startInKeyboard: Boolean = false
) {
    val context = LocalContext.current
    // Rotating background, picked once when this screen enters composition.
    val background = remember { CompanionBackgrounds.next(context) }
    // Remembered so recomposition reuses one preferences instance and its flows.
    val prefs = remember { ServerPreferences(context) }
    val scope = rememberCoroutineScope()
    val isLandscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE

    // Server preferences flows
    val savedServers by prefs.savedServers.collectAsState(initial = emptyList())
    // Stays null until the preferences flow emits, so the first composition never connects.
    val activeServerState = prefs.activeServer.collectAsState(initial = null)
    val activeServer by activeServerState

    // Mode state: NES gamepad vs manual keyboard/trackpad.
    // Defaults to gamepad unless the screen starts in keyboard mode.
    var isGamepadMode by remember { mutableStateOf(!startInKeyboard) }
    // One flag serves the trackpad, both controllers and the settings button; the menu clears it
    // itself on close and on most actions.
    var showModal by remember { mutableStateOf(false) }
    var showQrScanner by remember { mutableStateOf(false) }

    // Controller skin, local to this screen.
    var controllerStyle by remember { mutableStateOf(ControllerStyle.DARK) }

    // Player slot sent over the socket; cycles 0 -> 1 -> 2 -> 0.
    var playerId by remember { mutableStateOf(0) }

    // WebSocket input connection
    val ws = remember { InputWebSocket(scope) }

    // Hand URLs the socket doesn't open itself to the OS.
    DisposableEffect(ws) {
        // Uses the composition's context; the handler is set once per socket.
        // A link that no app can open is dropped, as everywhere else the app opens one.
        ws.onExternalOpen = { url -> openExternalUrl(context, url) }
        // ws is remembered, so this effect starts once and WebSocketDisposable runs only when the
        // screen leaves composition.
        WebSocketDisposable(ws)
    }

    val connectionState by ws.state.collectAsState()

    // Resume after backgrounding the app — reconnect this socket if it dropped.
    val lifecycleOwner = LocalLifecycleOwner.current

    // System back goes to the caller.
    BackHandler { onBack() }

    // Keyed on activeServer too, so switching servers runs onDispose first, which disconnects the
    // old server, and then connects to the new one.
    DisposableEffect(lifecycleOwner, activeServer) {
        // Local copy so the null check smart-casts, and so the resume observer keeps the server
        // this effect run started with.
        val server = activeServer

        // Auto-connect when active server resolved (startup).
        if (server != null) {
            // Connects every time the effect starts with a non-null server, including after a
            // server change.
            ws.connect(server.toUrl(), server.password)
        }

        // Resume: reconnect if user navigated away and came back
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && server != null) {
                val current = ws.state.value
                // Reconnects only from DISCONNECTED, ERROR or AUTH_FAILED. A live or pending
                // connection is left alone on resume.
                if (current != ConnectionState.CONNECTED && current != ConnectionState.CONNECTING) {
                    ws.connect(server.toUrl(), server.password)
                }
            }
        }
        // A new observer is brought up to the current lifecycle state, so it can get ON_RESUME
        // straight away. The state check then skips a second connect only if the connect above has
        // already moved the state to CONNECTING.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Runs on every key change as well as when the screen leaves, so each server switch drops
        // the current socket before the next effect connects.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            ws.disconnect()
        }
    }

    // The background and scrim fill the whole screen under the system bars. Only the inner Box is
    // inset, so the menu and QR overlay below are laid out without the safe-drawing padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0c0c0c)),
        contentAlignment = Alignment.TopStart
    ) {
        // Rotating companion background.
        Image(
            painter = painterResource(id = background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Vertical legibility scrim.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.40f),
                            Color.Black.copy(alpha = 0.25f),
                            Color.Black.copy(alpha = 0.45f)
                        )
                    )
                )
        )

        // Status-bar / cutout / gesture-nav inset guard for the whole content
        // column and for the absolute-positioned status dot.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart
        ) {
        // Mode content - expand to fill all available space
        if (isGamepadMode && isLandscape) {
            // Landscape: side-by-side NES controller
            NESController(
                style = controllerStyle,
                playerId = playerId,
                onKey = { key -> ws.sendKey(key) },
                onOpenModal = { showModal = true },
                onTogglePlayer = { playerId = when (playerId) { 0 -> 1; 1 -> 2; else -> 0 }; ws.setPlayerId(playerId) },
                onToggleStyle = { controllerStyle = if (controllerStyle == ControllerStyle.CLASSIC) ControllerStyle.DARK else ControllerStyle.CLASSIC },
            )
        } else if (isGamepadMode && !isLandscape) {
            // Portrait: stacked NES controller + trackpad
            NESPortraitController(
                style = controllerStyle,
                playerId = playerId,
                onKey = { key -> ws.sendKey(key) },
                onMouseMove = { dx, dy -> ws.sendMouseMove(dx, dy) },
                onMouseClick = { button -> ws.sendClick(button) },
                onMouseScroll = { amount -> ws.sendScroll(amount) },
                onMenu = { showModal = true },
                onPlayerToggle = { playerId = when (playerId) { 0 -> 1; 1 -> 2; else -> 0 }; ws.setPlayerId(playerId) },
                onToggleStyle = { controllerStyle = if (controllerStyle == ControllerStyle.CLASSIC) ControllerStyle.DARK else ControllerStyle.CLASSIC },
            )
        } else {
            // Keyboard Smartboard mode - expands to fill all space
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The keyboard keeps its own height and the trackpad's weight(1f) takes whatever
                // height remains.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Top section - Trackpad (expands to fill available space)
                    Trackpad(
                        onMove = { dx, dy -> ws.sendMouseMove(dx, dy) },
                        onClick = { button -> ws.sendClick(button) },
                        onScroll = { amount -> ws.sendScroll(amount) },
                        onThreeFingerHold = { showModal = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    )

                    // Bottom section - Keyboard
                    NESKeyboard(
                        style = controllerStyle,
                        onKey = { key -> ws.sendKey(key) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Settings and style toggle buttons at top-right
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // These buttons exist only in keyboard mode; the controllers get the same
                    // actions through onOpenModal and onToggleStyle.
                    SettingsBtn(
                        palette = paletteFor(controllerStyle),
                        onClick = { showModal = true }
                    )
                    // Uses the same CLASSIC/DARK toggle as the controllers, so the skin carries
                    // across mode switches.
                    StyleBtn(
                        palette = paletteFor(controllerStyle),
                        onClick = { controllerStyle = if (controllerStyle == ControllerStyle.CLASSIC) ControllerStyle.DARK else ControllerStyle.CLASSIC }
                    )
                }
            }
        }

        // Connection status indicator.
        val dotColor = when (connectionState) {
            // This when has no else branch, so adding a ConnectionState value will not compile
            // until it gets a colour here.
            ConnectionState.CONNECTED -> SuccessGreen
            ConnectionState.CONNECTING -> BitcoinOrange
            ConnectionState.ERROR, ConnectionState.AUTH_FAILED -> ErrorRed
            ConnectionState.DISCONNECTED -> TextMuted
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor)
        )
        } // end safe-area inset Box

        // Modal menu
        NESMenu(
            isOpen = showModal,
            servers = savedServers,
            activeServer = activeServer,
            onClose = { showModal = false },
            onConnectServer = { server ->
                scope.launch {
                    // The menu closes right away without waiting for the connect to finish.
                    switchServer(ws, prefs, server)
                }
                showModal = false
            },
            onActivateServer = { server ->
                scope.launch { addSavedAndActivate(prefs, server, activeServerState) }
            },
            onScanQR = { showQrScanner = true },
            onSaveServer = { original, updated ->
                scope.launch { updateAndReconnect(prefs, original, updated, ws, activeServerState) }
            },
            onRemoveServer = { server ->
                scope.launch {
                    prefs.removeSavedServer(server)
                    // Removing the last saved server leaves nothing to control.
                    if (savedServers.all { it == server }) {
                        // Disconnect before leaving so the socket is not left open behind the
                        // previous screen.
                        ws.disconnect()
                        showModal = false
                        onBack()
                    }
                }
            },
            onSetGamepadMode = { isGamepadMode = true; showModal = false },
            onSetKeyboardMode = { isGamepadMode = false; showModal = false },
            onLuxorHub = {
                showModal = false
                onBack()
            },
            // Only offered when the parent supplies a handler.
            onMeshParty = onMeshParty?.let { open -> { showModal = false; open() } },
            onClearCache = {
                showModal = false
                clearCompanionWebCache()
            },
            onLogout = {
                showModal = false
                ws.disconnect()
                onLogoutHome()
            },
        )

        // QR scanner overlay
        QrScannerOverlay(
            isOpen = showQrScanner,
            onClose = { showQrScanner = false },
            onScanned = { raw ->
                showQrScanner = false
                // Only a node pairing code is registered; other codes are ignored.
                val scan = ServerQrParser.parse(raw) as? PairResult.Success
                if (scan != null) scope.launch {
                    registerScannedServer(prefs, scan, context, activeServerState)
                }
            }
        )
    }
}
