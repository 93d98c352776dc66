package com.ralvetix.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.ralvetix.app.data.ServerEntry

/** Animated content of the server modal: renders [ModalBody] with the given state and callbacks. */
internal fun serverModalContent(
    servers: List<ServerEntry>,
    activeServer: ServerEntry,
    isGamepadMode: Boolean,
    onDismiss: () -> Unit,
    onSelectServer: (ServerEntry) -> Unit,
    onAddServer: (ServerEntry) -> Unit,
    onRemoveServer: (ServerEntry) -> Unit,
    onToggleGamepadMode: () -> Unit,
    onBackToWebView: () -> Unit,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    ModalBody(
        servers = servers,
        activeServer = activeServer,
        isGamepadMode = isGamepadMode,
        onDismiss = onDismiss,
        onSelectServer = onSelectServer,
        onAddServer = onAddServer,
        onRemoveServer = onRemoveServer,
        onToggleGamepadMode = onToggleGamepadMode,
        onBackToWebView = onBackToWebView,
    )
}
