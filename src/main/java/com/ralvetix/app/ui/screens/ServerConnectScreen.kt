/*
 * Lets the user reach a node in three ways: a scanned pairing QR, the manual form, or a tap on a
 * saved entry. The form, saved rows and Retry go through connect(), which probes the entry's URL
 * under a timeout and saves and activates it only when the probe answers true. A scan goes through
 * registerScannedServer instead, with no probe here, and every success ends in onConnectSuccess.
 * The message, failed, connecting, scanning and editing states live in this composition only,
 * while saved and active servers come from ServerPreferences flows. ServerFields backs both the
 * manual form and the edit dialog.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvetix.app.R
import com.ralvetix.app.data.PairResult
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.ServerQrParser
import com.ralvetix.app.network.probeTcpOrigin
import com.ralvetix.app.ui.components.GlassField
import com.ralvetix.app.ui.components.QrScannerOverlay
import com.ralvetix.app.ui.components.SlidingLoader
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.ErrorRed
import com.ralvetix.app.ui.theme.SurfaceBlack
import com.ralvetix.app.ui.theme.SurfaceCard
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Longer than CONNECT_TIMEOUT_MS, so a node that doesn't answer in time ends as a timeout. */
private const val PROBE_TIMEOUT_MS = 10_000
/**
 * Caps the whole probe in connect(). When this runs out first, withTimeoutOrNull yields null and
 * the connection_timeout message is chosen; a false result from the probe picks server_unreachable
 * instead.
 */
private const val CONNECT_TIMEOUT_MS = 8_000L

/**
 * "Connect to your node": pair by QR code or enter an address, then probe, save and activate the
 * node. Saved nodes are listed for connecting, editing and removal. [prefill] comes from a pair
 * link that still needs confirming.
 */
@Composable
fun ServerConnectScreen(
    onConnectSuccess: () -> Unit,
    prefill: ServerEntry? = null,
) {
    val context = LocalContext.current
    // Remembered so one ServerPreferences serves every recomposition of this screen.
    val prefs = remember { ServerPreferences(context) }
    val scope = rememberCoroutineScope()
    // Until the flow's first value arrives, the list reads as empty. The "no saved servers" text
    // and the scan_node_qr label can show for that moment.
    val savedServers by prefs.savedServers.collectAsState(initial = emptyList())
    // Kept as the State object rather than read through by, and handed whole to
    // registerScannedServer.
    val activeServer = prefs.activeServer.collectAsState(initial = null)

    // Keyed on prefill, so a new pair link replaces whatever is typed; with no prefill the form
    // starts from a blank address.
    var form by remember(prefill) { mutableStateOf(prefill ?: ServerEntry("", false)) }
    // A prefill opens the form at once so the link's entry can be checked and confirmed with
    // Connect. Nothing else on this screen sets this back to false.
    var showForm by remember(prefill) { mutableStateOf(prefill != null) }
    // Guards connect() against a second probe while one runs, and switches the button label and
    // loader.
    var connecting by remember { mutableStateOf(false) }
    // One text serves both errors and hints; while it is non-null the tinted box is drawn.
    var message by remember { mutableStateOf<String?>(null) }
    // The entry whose connection failed, offered again by Retry.
    var failed by remember { mutableStateOf<ServerEntry?>(null) }
    // Drives the scanner overlay; both its close and its result set this back to false.
    var scanning by remember { mutableStateOf(false) }
    // Non-null opens the edit dialog for that saved entry.
    var editing by remember { mutableStateOf<ServerEntry?>(null) }

    // Called from the form, a saved row and Retry. A blank address only shows the hint. Otherwise
    // it probes, and on true upserts the entry and activates it before calling onConnectSuccess.
    // Example: a node that never answers makes withTimeoutOrNull return null after 8000 ms, which
    // shows the timeout message and offers Retry.
    fun connect(entry: ServerEntry) {
        // Taps during a running probe are dropped, not queued.
        if (connecting) return
        // Hides the old Retry and title while the new attempt runs.
        failed = null
        // Only the address is required; a blank port passes on to toUrl() as it is.
        if (entry.address.isBlank()) {
            message = context.getString(R.string.server_address_hint)
            return
        }
        message = null
        connecting = true
        // rememberCoroutineScope is cancelled when the screen leaves composition, and the probe
        // with it.
        scope.launch {
            val reachable = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { probeTcpOrigin(entry.toUrl(), PROBE_TIMEOUT_MS) }
            if (reachable == true) {
                // The entry that upsertServer returns, not the one passed in, becomes the active
                // server. Saving comes first, so an activated node is always in the saved list.
                prefs.setActiveServer(prefs.upsertServer(entry))
                connecting = false
                onConnectSuccess()
            } else {
                // The else branch covers both a false probe result and a null timeout.
                connecting = false
                failed = entry
                message = context.getString(if (reachable == null) R.string.connection_timeout else R.string.server_unreachable)
            }
        }
    }

    // The Box stacks the scanner overlay above the scrolling column.
    Box(Modifier.fillMaxSize().background(SurfaceBlack)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.connect_to_node), style = MaterialTheme.typography.headlineSmall, color = TextPrimary)
            Text(stringResource(R.string.connect_landing_hint), color = TextMuted)

            // The title and Retry appear only when failed is set; a QR or hint message alone shows
            // just its text.
            message?.let { text ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ErrorRed.copy(alpha = 0.12f)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    failed?.let { Text(stringResource(R.string.connection_failed), color = ErrorRed, fontSize = 15.sp) }
                    Text(text, color = TextPrimary, fontSize = 13.sp)
                    failed?.let { entry -> TextAction(stringResource(R.string.retry), BitcoinOrange) { connect(entry) } }
                }
            }

            // The label reads "scan node QR" until a server is saved, then "add server". Opening
            // the scanner clears the old message.
            GlassButton(
                stringResource(if (savedServers.isEmpty()) R.string.scan_node_qr else R.string.add_server_qr),
                { message = null; scanning = true },
                Modifier.fillMaxWidth().height(52.dp),
            )
            Text(stringResource(R.string.scan_qr_hint), color = TextMuted, fontSize = 12.sp)

            if (!showForm) {
                GlassButton(stringResource(R.string.enter_manually), { showForm = true }, Modifier.fillMaxWidth().height(52.dp))
            } else {
                // Edits go into form; ServerFields holds no state of its own.
                ServerFields(form) { form = it }
                // Address, port and name are trimmed in the entry handed to connect(), so a stray
                // space never reaches the probe or the saved list. The password is passed as
                // typed, and the form keeps its untrimmed text.
                GlassButton(
                    stringResource(if (connecting) R.string.connecting else R.string.connect),
                    { connect(form.copy(address = form.address.trim(), port = form.port.trim(), name = form.name.trim())) },
                    Modifier.fillMaxWidth().height(52.dp),
                )
                if (connecting) SlidingLoader(Modifier.fillMaxWidth())
            }

            Text(stringResource(R.string.saved_servers), color = BitcoinOrange, fontSize = 15.sp)
            if (savedServers.isEmpty()) Text(stringResource(R.string.no_saved_servers), color = TextMuted)
            // A row connects its saved entry as stored, with no trimming, through the same busy
            // guard.
            savedServers.forEach { server ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(SurfaceCard)
                        .clickable { connect(server) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(server.displayName(), color = TextPrimary)
                        Text(server.toUrl(), color = TextMuted, fontSize = 12.sp)
                    }
                    // Opens the dialog below; nothing changes until Save.
                    TextAction(stringResource(R.string.edit_server), TextPrimary) { editing = server }
                    // Removes at once, with no confirmation step.
                    TextAction(stringResource(R.string.remove_server), ErrorRed) {
                        scope.launch { prefs.removeSavedServer(server) }
                    }
                }
            }
        }

        // Drawn after the column so it covers it when open.
        QrScannerOverlay(
            isOpen = scanning,
            onClose = { scanning = false },
            onScanned = { raw ->
                scanning = false
                when (val result = ServerQrParser.parse(raw)) {
                    is PairResult.Success -> scope.launch {
                        // A successful scan leaves the screen without the reachability probe that
                        // connect() runs.
                        registerScannedServer(prefs, result, context, activeServer)
                        onConnectSuccess()
                    }
                    // Invalid and unsupported-version codes only show a message; the scanner is
                    // already closed.
                    PairResult.Invalid -> message = context.getString(R.string.invalid_pairing_qr)
                    PairResult.UnsupportedVersion -> message = context.getString(R.string.update_app_for_qr)
                }
            },
        )
    }

    // Composed outside the Box, so the dialog stands apart from the screen's layout.
    editing?.let { original ->
        var edited by remember(original) { mutableStateOf(original) }
        // Save closes the dialog before the write is launched. Dismissing it drops the edited
        // copy, and neither path probes.
        AlertDialog(
            onDismissRequest = { editing = null },
            containerColor = SurfaceCard,
            title = { Text(stringResource(R.string.edit_server_title), color = TextPrimary) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { ServerFields(edited) { edited = it } } },
            confirmButton = {
                TextButton(onClick = {
                    editing = null
                    scope.launch { prefs.updateSavedServer(original, edited) }
                }) { Text(stringResource(R.string.save_changes), color = BitcoinOrange) }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel), color = TextMuted) }
            },
        )
    }
}

/** Address, port, HTTPS, name and password of [entry]; each change is handed on as a new entry. */
@Composable
private fun ServerFields(entry: ServerEntry, onChange: (ServerEntry) -> Unit) {
    // Every field hands onChange a copy of entry with one property changed, so the caller owns the
    // state.
    Text(stringResource(R.string.server_address_label), color = TextMuted, fontSize = 12.sp)
    GlassField(entry.address, { onChange(entry.copy(address = it)) }, stringResource(R.string.server_address_placeholder))
    Text(stringResource(R.string.port_label), color = TextMuted, fontSize = 12.sp)
    // The number keyboard is only a hint; any text typed still goes into port unchanged.
    GlassField(
        entry.port,
        { onChange(entry.copy(port = it)) },
        "",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.use_https), color = TextPrimary, modifier = Modifier.weight(1f))
        // The HTTPS switch changes only useHttps.
        Switch(
            entry.useHttps,
            { onChange(entry.copy(useHttps = it)) },
            colors = SwitchDefaults.colors(checkedTrackColor = BitcoinOrange),
        )
    }
    Text(stringResource(R.string.server_name_label), color = TextMuted, fontSize = 12.sp)
    GlassField(entry.name, { onChange(entry.copy(name = it)) }, stringResource(R.string.server_name_placeholder))
    Text(stringResource(R.string.server_password_label), color = TextMuted, fontSize = 12.sp)
    // Masked on screen, but stored as typed.
    GlassField(
        entry.password,
        { onChange(entry.copy(password = it)) },
        "",
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/**
 * The clip comes before clickable so the ripple keeps the rounded shape. The padding comes after
 * it, so the 6 dp margin is part of the touch target.
 */
@Composable
private fun TextAction(text: String, color: Color, onClick: () -> Unit) {
    Text(text, color = color, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(6.dp))
}
