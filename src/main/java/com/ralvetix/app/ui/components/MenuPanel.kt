/*
 * Builds the hub menu as one scrolling NES-style panel whose content switches on a remembered
 * HubPage. The HUB page lists actions that call straight back to the caller, plus a link for every
 * later HubPage. The other pages are nodes, FIPS, backup, signer and audio diagnostics. NodesPage
 * replaces its list with NodeForm while an entry is open, and uses the blank address of that entry
 * to tell an add from an edit. FipsPage reads the mesh state once, off the main thread, through
 * readFipsInfo.
 */
package com.ralvetix.app.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.ui.screens.CompanionAudioDiagnostics
import com.ralvetix.app.ui.theme.NES
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub menu's panel: the HUB page of actions and the way into the other [HubPage]s (nodes,
 * FIPS mesh, backup, signer, audio diagnostics). An action given as [MenuPanelNoOp] is left out.
 */
@Composable
internal fun MenuPanel(
    servers: List<ServerEntry>,
    activeServer: ServerEntry?,
    onDismiss: () -> Unit,
    onSelectServer: (ServerEntry) -> Unit,
    onAddServer: (ServerEntry) -> Unit,
    onScanQr: () -> Unit,
    onEditServer: (ServerEntry, ServerEntry) -> Unit,
    onRemoveServer: (ServerEntry) -> Unit,
    onRemote: () -> Unit,
    onKeyboard: () -> Unit,
    onBackToWebView: () -> Unit,
    onMeshParty: () -> Unit,
    onBump: () -> Unit,
    onClearCache: () -> Unit,
    onLogoutHome: () -> Unit,
    pendingSignerPair: String?,
    onRequestSignerScan: () -> Unit,
    onSignerPairHandled: () -> Unit,
) {
    // page lives only as long as this composition, so a panel that leaves composition and comes
    // back starts on HUB.
    var page by remember { mutableStateOf(HubPage.HUB) }
    // A pairing code waiting for the signer opens the signer page.
    LaunchedEffect(pendingSignerPair) { if (pendingSignerPair != null) page = HubPage.SIGNER }

    // The no-op tap keeps taps on the panel from reaching the backdrop behind it, without the
    // merged semantics a clickable would lay over the panel's text.
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .padding(12.dp)
            .border(3.dp, NES.MenuBorder)
            .background(NES.MenuPanel)
            .pointerInput(Unit) { detectTapGestures { MenuPanelNoOp() } }
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sub-pages use their enum name as the title, for example NODES.
            MenuText(if (page == HubPage.HUB) "MENU" else page.name, Modifier.weight(1f), size = 18)
            MenuText("CLOSE", Modifier.clickable(onClick = onDismiss).padding(6.dp), NES.MenuMuted)
        }
        if (page != HubPage.HUB) MenuItem("◀ BACK") { page = HubPage.HUB }
        when (page) {
            HubPage.HUB -> {
                activeServer?.let { MenuText("NODE: ${it.displayName()}", color = NES.MenuMuted, size = 12) }
                MenuItem("REMOTE", onClick = onRemote)
                MenuItem("KEYBOARD", onClick = onKeyboard)
                MenuItem("DASHBOARD", onClick = onBackToWebView)
                // This is an identity check against the shared MenuPanelNoOp instance. Passing
                // that exact lambda hides the entry; any other lambda shows it, even an empty one.
                if (onMeshParty !== MenuPanelNoOp) MenuItem("MESH PARTY", onClick = onMeshParty)
                if (onBump !== MenuPanelNoOp) MenuItem("BUMP", onClick = onBump)
                MenuItem("CLEAR WEB CACHE", onClick = onClearCache)
                // drop(1) skips the first HubPage entry, so each later entry gets a link here
                // without further code. Each entry still needs its own branch in the when below.
                HubPage.entries.drop(1).forEach { MenuItem(it.name + " ▶") { page = it } }
                MenuItem("LOG OUT", NES.MenuSelected, onLogoutHome)
            }
            HubPage.NODES -> NodesPage(servers, activeServer, onSelectServer, onAddServer, onScanQr, onEditServer, onRemoveServer)
            HubPage.FIPS -> FipsPage()
            HubPage.BACKUP -> BackupSection()
            HubPage.SIGNER -> SignerSection(pendingSignerPair, onRequestSignerScan, onSignerPairHandled)
            HubPage.AUDIO -> {
                val context = LocalContext.current
                // The report is built once and kept by remember, so it does not refresh while the
                // page stays open.
                Text(remember { CompanionAudioDiagnostics.report(context) }, color = NES.MenuText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

@Composable
private fun MenuText(text: String, modifier: Modifier = Modifier, color: Color = NES.MenuText, size: Int = 14) {
    Text(text, modifier, color = color, fontSize = size.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
}

@Composable
private fun MenuItem(label: String, color: Color = NES.MenuText, onClick: () -> Unit) {
    // The full row width is clickable, and the 8 dp vertical padding sits inside the touch area.
    MenuText(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), color)
}

/** Saved nodes: tap to select; edit, remove, add with the form, or scan a pairing QR. */
@Composable
private fun NodesPage(
    servers: List<ServerEntry>,
    activeServer: ServerEntry?,
    onSelectServer: (ServerEntry) -> Unit,
    onAddServer: (ServerEntry) -> Unit,
    onScanQr: () -> Unit,
    onEditServer: (ServerEntry, ServerEntry) -> Unit,
    onRemoveServer: (ServerEntry) -> Unit,
) {
    // The entry in the form: a saved node being edited, or a blank one being added.
    var editing by remember { mutableStateOf<ServerEntry?>(null) }
    // While an entry is open, the form replaces the whole page, and the return skips the list
    // below.
    editing?.let { original ->
        NodeForm(original, onDone = { updated ->
            if (updated != null) {
                // A blank original address marks the entry made by + ADD NODE, so its result is
                // added; any other entry is replaced by its edited copy. A cancel (null) changes
                // nothing, and every outcome closes the form.
                if (original.address.isBlank()) onAddServer(updated) else onEditServer(original, updated)
            }
            editing = null
        })
        return
    }
    if (servers.isEmpty()) MenuText("No saved nodes", color = NES.MenuMuted)
    servers.forEach { server ->
        val active = server.serialize() == activeServer?.serialize()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { onSelectServer(server) }.padding(vertical = 6.dp)) {
                MenuText((if (active) "▶ " else "") + server.displayName(), color = if (active) NES.MenuSelected else NES.MenuText)
                MenuText(server.toUrl(), color = NES.MenuMuted, size = 11)
            }
            MenuText("EDIT", Modifier.clickable { editing = server }.padding(6.dp), size = 12)
            MenuText("DEL", Modifier.clickable { onRemoveServer(server) }.padding(6.dp), NES.MenuSelected, 12)
        }
    }
    // The blank address is what NodeForm's caller later uses to treat the result as a new node.
    MenuItem("+ ADD NODE") { editing = ServerEntry(address = "", useHttps = false) }
    MenuItem("SCAN PAIRING QR", onClick = onScanQr)
}

/** Address, port, name, password and https of [entry]; [onDone] gets the result, or null on cancel. */
@Composable
private fun NodeForm(entry: ServerEntry, onDone: (ServerEntry?) -> Unit) {
    // remember(entry) resets every field whenever a different entry is passed in.
    var address by remember(entry) { mutableStateOf(entry.address) }
    var port by remember(entry) { mutableStateOf(entry.port) }
    var name by remember(entry) { mutableStateOf(entry.name) }
    var password by remember(entry) { mutableStateOf(entry.password) }
    var https by remember(entry) { mutableStateOf(entry.useHttps) }
    // The address is trimmed on every change, so leading or trailing spaces are removed as they
    // are typed.
    GlassField(address, { address = it.trim() }, "Address")
    // Non-digits are removed as they are typed; an empty port is allowed.
    GlassField(port, { port = it.filter(Char::isDigit) }, "Port")
    GlassField(name, { name = it }, "Name")
    GlassField(password, { password = it }, "Password", visualTransformation = PasswordVisualTransformation())
    MenuItem("HTTPS: " + if (https) "ON" else "OFF") { https = !https }
    // The mesh IP and npub of an edited node are kept.
    MenuItem("SAVE") {
        // SAVE with a blank address does nothing, and the form stays open.
        if (address.isNotBlank()) {
            onDone(entry.copy(address = address, port = port, name = name, password = password, useHttps = https))
        }
    }
    MenuItem("CANCEL", NES.MenuMuted) { onDone(null) }
}

/** This phone's mesh identity and peers, read once when the page opens. */
@Composable
private fun FipsPage() {
    val context = LocalContext.current
    val info by produceState<FipsInfo?>(null) { value = readFipsInfo(context) }
    // produceState starts at null, so "Reading…" shows until readFipsInfo returns. That happens
    // once, because the producer has no keys.
    val fips = info ?: return MenuText("Reading…", color = NES.MenuMuted)
    if (!fips.available) {
        MenuText("The mesh is unavailable on this device (native core missing).", color = NES.MenuMuted)
        return
    }
    SummaryRow("Mesh", if (fips.running) "running" else "stopped")
    SummaryRow("npub", fips.npub.ifBlank { "no identity yet" })
    SummaryRow("Address", fips.meshAddress.ifBlank { "—" })
    SummaryRow("Peers", fips.peerCount.toString())
}

// While the mesh runs its status lists the peers it has; otherwise the peers it would dial.
private suspend fun readFipsInfo(context: Context): FipsInfo = withContext(Dispatchers.IO) {
    // Without the native core there is no identity to read, so every field stays empty or zero.
    if (!FipsNative.available) return@withContext FipsInfo(false, false, "", "", 0)
    val prefs = FipsPreferences(context)
    val identity = prefs.identity()
    val running = FipsNative.isRunning()
    // A status without a peers array counts as 0 peers.
    val peers = if (running) JSONObject(FipsNative.statusJson()).optJSONArray("peers") else JSONArray(prefs.combinedPeersJson())
    FipsInfo(true, running, identity?.npub.orEmpty(), identity?.address.orEmpty(), peers?.length() ?: 0)
}
