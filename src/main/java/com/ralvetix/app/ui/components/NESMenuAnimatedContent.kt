/*
 * Holds the menu's callbacks and two shared states, and when invoked renders MenuPanel with them.
 * Most callbacks pass straight through, but two are built here and write to the shared states. The
 * panel receives the current pendingSignerPair value rather than the state object, and reading it
 * during composition makes this content recompose when the value changes.
 */
package com.ralvetix.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralvetix.app.data.ServerEntry

internal class NESMenuAnimatedContent(
  private val servers: List<ServerEntry>,
  private val activeServer: ServerEntry?,
  private val onDismiss: () -> Unit,
  private val onSelectServer: (ServerEntry) -> Unit,
  private val onAddServer: (ServerEntry) -> Unit,
  private val onScanQr: () -> Unit,
  private val onEditServer: (ServerEntry, ServerEntry) -> Unit,
  private val onRemoveServer: (ServerEntry) -> Unit,
  private val onRemote: () -> Unit,
  private val onKeyboard: () -> Unit,
  private val onBackToWebView: () -> Unit,
  private val onMeshParty: () -> Unit,
  private val onBump: () -> Unit,
  private val onClearCache: () -> Unit,
  private val onLogoutHome: () -> Unit,
  private val onSignerPairHandled: () -> Unit,
  private val pendingSignerPair: MutableState<String?>,
  private val signerScan: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    MenuPanel(
      servers = servers,
      activeServer = activeServer,
      onDismiss = onDismiss,
      onSelectServer = onSelectServer,
      onAddServer = onAddServer,
      onScanQr = onScanQr,
      onEditServer = onEditServer,
      onRemoveServer = onRemoveServer,
      onRemote = onRemote,
      onKeyboard = onKeyboard,
      onBackToWebView = onBackToWebView,
      onMeshParty = onMeshParty,
      onBump = onBump,
      onClearCache = onClearCache,
      onLogoutHome = onLogoutHome,
      pendingSignerPair = pendingSignerPair.value,
      onRequestSignerScan = { signerScan.value = true },
      onSignerPairHandled = {
        pendingSignerPair.value = null
        onSignerPairHandled()
      },
    )
  }
}
