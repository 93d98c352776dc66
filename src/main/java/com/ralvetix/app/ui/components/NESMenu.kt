package com.ralvetix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.ui.theme.NES

/**
 * The hub menu over the current screen: a dimmed backdrop that closes it, and [MenuPanel] with the
 * hub's pages. A signer pairing code arrives as [pendingSignerPair] (a deep link) or from the
 * scanner the signer page asks for; [onSignerPairHandled] runs once the signer has taken it.
 * A null [onMeshParty] or [onBump] leaves that action out.
 */
@Composable
fun NESMenu(
    isOpen: Boolean,
    servers: List<ServerEntry>,
    activeServer: ServerEntry?,
    onClose: () -> Unit,
    onConnectServer: (ServerEntry) -> Unit,
    onActivateServer: (ServerEntry) -> Unit,
    onScanQR: () -> Unit,
    onSaveServer: (ServerEntry, ServerEntry) -> Unit,
    onRemoveServer: (ServerEntry) -> Unit,
    onSetGamepadMode: () -> Unit,
    onSetKeyboardMode: () -> Unit,
    onLuxorHub: () -> Unit,
    onMeshParty: (() -> Unit)?,
    onClearCache: () -> Unit,
    onLogout: () -> Unit,
    onBump: (() -> Unit)? = null,
    pendingSignerPair: String? = null,
    onSignerPairHandled: () -> Unit = NESMenuNoOp,
) {
    val signerPair = remember { mutableStateOf<String?>(null) }
    val signerScan = remember { mutableStateOf(false) }
    LaunchedEffect(pendingSignerPair) { if (pendingSignerPair != null) signerPair.value = pendingSignerPair }
    val onDismiss = remember(onClose) { NESMenuDismissAction(onClose) }

    AnimatedVisibility(visible = isOpen, enter = fadeIn(), exit = fadeOut()) {
        val content = NESMenuAnimatedContent(
            servers = servers,
            activeServer = activeServer,
            onDismiss = onDismiss,
            onSelectServer = onConnectServer,
            onAddServer = onActivateServer,
            onScanQr = onScanQR,
            onEditServer = onSaveServer,
            onRemoveServer = onRemoveServer,
            onRemote = onSetGamepadMode,
            onKeyboard = onSetKeyboardMode,
            onBackToWebView = onLuxorHub,
            onMeshParty = onMeshParty ?: MenuPanelNoOp,
            onBump = onBump ?: MenuPanelNoOp,
            onClearCache = onClearCache,
            onLogoutHome = onLogout,
            onSignerPairHandled = onSignerPairHandled,
            pendingSignerPair = signerPair,
            signerScan = signerScan,
        )
        // A tap on the backdrop closes the menu; indication = null keeps a full-screen ripple away.
        // The backdrop lies beside the panel, not around it, so its click keeps its own semantics.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .matchParentSize()
                    .background(NES.MenuBg.copy(alpha = 0.7f))
                    .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
            )
            content(this@AnimatedVisibility)
        }
    }
    // The signer page's scanner: a scanned code goes to the signer as its pairing.
    QrScannerOverlay(
        isOpen = signerScan.value,
        onClose = { signerScan.value = false },
        onScanned = { scanned ->
            signerScan.value = false
            signerPair.value = scanned
        },
    )
}
