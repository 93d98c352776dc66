/*
 * Runs a full-screen pairing overlay where two phones "bump" to connect their nodes. In live mode
 * it gets an invite from BumpRpc.prepare, passes it to BumpNfc.exchange to receive the remote
 * BumpInvite, then calls BumpRpc.connect with that peer. Preview mode plays scripted timings and
 * never touches NFC or RPC. Each increment of `attempt` restarts the handshake effect and rebuilds
 * the artwork, and `mode` picks which path it runs. Pausing the host closes the screen, and
 * leaving composition stops NFC and releases the sounds and the RPC client.
 */
package com.ralvetix.app.bump

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Follows the ContextWrapper chain down to an Activity, or returns null when the chain ends
 * without one; with null no BumpNfc is created, and live mode then fails with the unsupported-NFC
 * message.
 */
private fun activity(context: Context): Activity? = when (context) {
  is Activity -> context
  is ContextWrapper -> activity(context.baseContext)
  else -> null
}

@Composable
fun BumpScreen(
  origin: String?,
  cookie: String,
  nodeName: String,
  onClose: () -> Unit,
  previewEnabled: Boolean = false,
) {
  val context = LocalContext.current
  val sounds = remember { BumpSounds(context) }
  val currentActivity = remember { activity(context) }
  val nfc = remember { currentActivity?.let(::BumpNfc) }
  // A null origin leaves rpc null, so a live handshake throws the "sign in first" message before
  // NFC is held.
  val rpc = remember(origin, cookie) { origin?.let { BumpRpc(it, cookie) } }
  val scope = rememberCoroutineScope()
  val lifecycleOwner = LocalLifecycleOwner.current
  val lifecycle = lifecycleOwner.lifecycle
  var exitProgress by remember { mutableFloatStateOf(0f) }
  var attempt by remember { mutableIntStateOf(0) }
  // Holds "choose" (idle, handshake skipped), "live", "preview-fast", "preview-slow" or
  // "preview-failure"; preview checks match the "preview" prefix.
  var mode by remember { mutableStateOf("choose") }
  var status by remember { mutableStateOf("Bring your nodes together") }
  var error by remember { mutableStateOf<String?>(null) }
  var exchanged by remember { mutableStateOf(false) }
  var verified by remember { mutableStateOf(false) }
  var peer by remember { mutableStateOf<BumpInvite?>(null) }
  // Computed once at first composition: it is true only when NFC hardware is available but
  // switched off.
  var nfcModal by remember { mutableStateOf(nfc != null && nfc.available() && !nfc.enabled()) }

  // Hide system bars while the overlay is presented:
  val reduced = !ValueAnimator.areAnimatorsEnabled()
  val view = LocalView.current
  DisposableEffect(view) {
    // A window is found only when this view is hosted in a dialog window; otherwise the system
    // bars are left as they are.
    val window = (view.parent as? DialogWindowProvider)?.window
    if (window != null) {
      val controller = WindowCompat.getInsetsController(window, view)
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsetsCompat.Type.systemBars())
    }
    onDispose { }
  }

  // Outside preview, start the live handshake right away:
  LaunchedEffect(Unit) {
    // In preview, mode stays "choose" and attempt stays 0 until a preview button is pressed.
    if (!previewEnabled) {
      mode = "live"
      attempt += 1
    }
  }

  // Back handler, kept disabled:
  BackHandler(enabled = false, onBack = onClose)

  // Leave the screen when the host pauses:
  DisposableEffect(lifecycle) {
    // Opening NFC settings from the dialog also pauses the host, so that path closes this screen
    // too.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_PAUSE) {
        nfc?.stop()
        onClose()
      }
    }
    lifecycle.addObserver(observer)
    // Leaving composition stops NFC and releases the sounds.
    onDispose {
      lifecycle.removeObserver(observer)
      nfc?.stop()
      sounds.close()
    }
  }
  // Each RPC client is released when a new origin or cookie replaces it, or when the screen leaves.
  DisposableEffect(rpc) { onDispose { rpc?.close() } }

  // ---------- handshake ----------
  LaunchedEffect(attempt) {
    // Attempt 0 is the initial value, so nothing runs before live start or a preview button sets
    // mode and increments it.
    if (attempt == 0 || mode == "choose") return@LaunchedEffect
    // Clears the previous outcome so the artwork and texts start again from the not-yet-exchanged
    // state.
    error = null
    exchanged = false
    verified = false
    try {
      if (mode.startsWith("preview")) {
        status = "Hold the phones together"
        delay(700)
        exchanged = true
        status = "Connecting…"
        // A fast run takes 700 + 1500 = 2200 ms before it resolves; a slow run takes 700 + 6500 =
        // 7200 ms.
        delay(if (mode == "preview-slow") 6500 else 1500)
        if (mode == "preview-failure") throw IllegalStateException("Could not reach the peer. Your invitation is exchanged; retry verification.")
      } else {
        // The availability, enabled and sign-in checks all run before nfc.hold(), so a failed
        // precondition never reaches hold().
        if (nfc == null || !nfc.available()) throw IllegalStateException("This phone does not support NFC Bump.")
        if (!nfc.enabled()) throw IllegalStateException("Turn on NFC, then open Bump again.")
        val bumpRpc = rpc ?: throw IllegalArgumentException("Open your node dashboard and sign in first")
        nfc.hold()
        status = "Preparing…"
        val invite = bumpRpc.prepare(nodeName)
        status = "Hold the phones together"
        val remote = nfc.exchange(invite)
        // Keeping the peer lets Retry repeat only the connect step instead of a new NFC exchange.
        peer = remote
        exchanged = true
        status = "Connecting to ${remote.name.ifBlank { "your peer" }}…"
        bumpRpc.connect(remote)
      }
      verified = true
      status = "Connected as observers"
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      error = e.message ?: "Could not connect. Please retry."
      status = "Connection not confirmed"
    }
  }

  // exitProgress fades the whole overlay: 0 is fully opaque and 1 is invisible, so 0.25 gives
  // alpha 0.75.
  Box(
    Modifier
      .fillMaxSize()
      .graphicsLayer { alpha = 1f - exitProgress }
      .background(Color.Black),
    contentAlignment = Alignment.TopStart,
  ) {
    // Keying on attempt throws away the artwork's internal state so each attempt plays from its
    // beginning.
    key(attempt) {
      BumpArtwork(
        exchanged = exchanged,
        verified = verified,
        failed = error != null,
        reducedMotion = reduced,
        onFinished = onClose,
        onExitProgress = { exitProgress = it },
        sounds = sounds,
      )
    }

    // Controls overlaid at the bottom:
    Column(
      Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 28.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      if (error != null) {
        // Preview failures show a fixed label, while live failures show the exception message.
        Text(if (mode.startsWith("preview")) "Connection failed" else error ?: "", color = Color.White.copy(alpha = 0.7f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), style = MaterialTheme.typography.bodyMedium)
        // If a peer was already received, only connect runs again, in a coroutine not tied to
        // attempt. Without a peer, the whole handshake runs again.
        if (mode == "live") TextButton(onClick = {
          if (peer != null) scope.launch {
            val remote = peer ?: return@launch
            error = null
            try {
              rpc?.connect(remote)
              verified = true
            } catch (e: CancellationException) {
              throw e
            } catch (e: Exception) {
              error = e.message ?: "Could not connect. Please retry."
            }
          } else attempt += 1
        }) { Text("Retry") }
      } else if (mode == "live" && !verified) {
        // Once the invite is exchanged this shows a fixed "Connecting" rather than the
        // peer-specific status.
        Text(if (exchanged) "Connecting" else status, color = Color.White.copy(alpha = 0.5f), modifier = Modifier.padding(bottom = 10.dp), style = MaterialTheme.typography.bodySmall)
      }

      if (previewEnabled) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
          for ((label, target) in listOf("Fast" to "preview-fast", "Slow" to "preview-slow", "Failure" to "preview-failure")) {
            // Setting the mode and incrementing attempt relaunches the handshake effect with the
            // chosen script.
            TextButton(onClick = {
              exchanged = false; verified = false; error = null; mode = target; peer = null; attempt += 1
            }) { Text(label, color = Color.White.copy(alpha = 0.7f)) }
          }
        }
      }

      if (mode.startsWith("preview")) Text("Preview", color = Color.White.copy(alpha = 0.3f), style = MaterialTheme.typography.labelSmall)

      Spacer(Modifier.height(22.dp))
      IconButton(
        onClick = onClose,
        modifier = Modifier.size(56.dp).border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape),
      ) { Text("✕") }
    }
  }

  // The dialog appears over the overlay, while the handshake effect still runs behind it.
  if (nfcModal) {
    AlertDialog(
      onDismissRequest = { nfcModal = false; if (!previewEnabled) onClose() },
      confirmButton = {
        TextButton(onClick = { context.startActivity(android.content.Intent(Settings.ACTION_NFC_SETTINGS)) }) { Text("Open settings") }
      },
      dismissButton = { TextButton(onClick = { nfcModal = false; if (!previewEnabled) onClose() }) { Text("Cancel") } },
      title = { Text("NFC is off") },
      text = { Text("Turn on NFC to bump nodes.") },
      containerColor = Color(0xFF151515),
      titleContentColor = Color.White,
      textContentColor = Color.White.copy(alpha = 0.7f),
    )
  }
}
