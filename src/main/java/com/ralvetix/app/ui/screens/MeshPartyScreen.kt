/*
 * Shows this phone's party QR, whose payload comes from the FIPS identity, the party name and,
 * only while listening, the local IPv4 and the party UDP port. Identity, name and IP are filled in
 * once on entry, and until the identity arrives there is no payload and so no QR. The listen
 * toggle and the peer list come from FipsPreferences flows. Changes go through applyPartyListen
 * and removePartyPeer, and the UI updates when those flows emit. The scanner overlay hands scans
 * to ScanResultHandler, which holds the screen's state holders themselves. The share dialog loads
 * the download QR lazily and keeps it.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.R
import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.PartyQr
import com.ralvetix.app.ui.components.QrScannerOverlay
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SurfaceDark
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Mesh party: this phone's party QR and name, the listen toggle, the party peers, a scanner for
// another phone's QR, the way into Flare and the share-the-app QR.
@Composable
fun MeshPartyScreen(onBack: () -> Unit, onOpenFlare: () -> Unit) {
    val context = LocalContext.current
    // The preferences object is remembered, so the flows below are obtained from the same instance
    // on every recomposition.
    val prefs = remember { FipsPreferences(context) }
    val scope = rememberCoroutineScope()
    val identity = remember { mutableStateOf<FipsNative.Identity?>(null) }
    val name = remember { mutableStateOf("") }
    val localIp = remember { mutableStateOf<String?>(null) }
    val showScanner = remember { mutableStateOf(false) }
    val scanHint = remember { mutableStateOf<String?>(null) }
    val showShareQr = remember { mutableStateOf(false) }
    val dlQr = remember { mutableStateOf<Bitmap?>(null) }
    // listenOn stays a State object rather than a delegated value, so the same holder can be
    // passed to ScanResultHandler. It reads false until the flow first emits, so the QR leaves out
    // the IP until then.
    val listenOn = remember { prefs.getPartyListenFlow() }.collectAsState(initial = false)
    val peers by remember { prefs.getPartyPeersFlow() }.collectAsState(initial = emptyList())
    // Built once with no keys, the handler is given the holders themselves, not snapshots of their
    // values.
    val onScanned = remember {
        ScanResultHandler(scope, scanHint, identity, showScanner, prefs, context, onOpenFlare, name, listenOn, localIp)
    }

    // This runs once per entry into the screen, in order: identity, then the saved name, then the
    // local IPv4 lookup on the IO dispatcher.
    LaunchedEffect(Unit) {
        identity.value = FipsManager.ensureIdentity(prefs)
        name.value = prefs.partyName()
        localIp.value = withContext(Dispatchers.IO) { localIpv4() }
    }
    // The load happens on opening only while dlQr is still null, so a loaded bitmap is reused on
    // later openings, and a load that leaves it null is retried on the next opening.
    LaunchedEffect(showShareQr.value) {
        if (showShareQr.value && dlQr.value == null) loadApkQr(dlQr)
    }

    // The Wi-Fi address goes into the QR only while inbound peers are accepted.
    val me = identity.value
    // A blank name goes into the payload as "Phone". The IP is null while not listening or until
    // the lookup returns, so the QR then carries no address.
    val payload = me?.let {
        PartyQr.build(it.npub, it.address, name.value.ifBlank { "Phone" },
            if (listenOn.value) localIp.value else null, PartyQr.PARTY_UDP_PORT)
    }
    // The QR bitmap is re-rendered only when the payload string changes, not on every
    // recomposition.
    val qr = remember(payload) { payload?.let(::renderPayloadQr) }

    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(SurfaceDark)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("‹ Back", color = TextMuted, fontSize = 15.sp,
                    modifier = Modifier.clickable(onClick = onBack).padding(6.dp))
                Text(stringResource(R.string.mesh_party).uppercase(), color = TextPrimary, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp, modifier = Modifier.padding(start = 12.dp))
            }
            if (qr != null) {
                // The image's content description is the payload text itself.
                Image(qr.asImageBitmap(), contentDescription = payload,
                    modifier = Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)))
            }
            Text("Let another phone scan this to join the party", color = TextMuted, fontSize = 13.sp)
            // Each keystroke updates the field at once and launches a save, and each save receives
            // the name holder rather than the typed string.
            OutlinedTextField(
                value = name.value,
                onValueChange = {
                    name.value = it
                    scope.launch { savePartyName(prefs, name) }
                },
                label = { Text("Party name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Accept phones on this Wi-Fi", color = TextPrimary, modifier = Modifier.weight(1f))
                // The switch shows the preference flow's value, so after a toggle it flips only
                // once applyPartyListen's change comes back through the flow.
                Switch(checked = listenOn.value, onCheckedChange = { on ->
                    scope.launch { applyPartyListen(prefs, on, context) }
                })
            }
            // This hint shows in the list only while the scanner is closed; while it is open, the
            // same hint is drawn over the scanner below.
            scanHint.value?.takeIf { !showScanner.value }?.let { Text(it, color = BitcoinOrange) }
            // The old hint is cleared before the scanner opens, so a fresh scan starts without it.
            PartyButton("Scan a phone") { scanHint.value = null; showScanner.value = true }
            PartyButton("Open Flare", onOpenFlare)
            PartyButton("Share the app") { showShareQr.value = true }
            Text("Party peers", color = TextMuted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
            if (peers.isEmpty()) Text("No peers yet", color = TextMuted, fontSize = 13.sp)
            // Each peer row's remove button launches removePartyPeer, and the row goes away when
            // the peers flow emits the new list.
            peers.forEach { peer ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(peer.name, color = TextPrimary)
                        Text(peer.ula, color = TextMuted, fontSize = 11.sp)
                    }
                    // The removal runs in the screen's coroutine scope, so it is tied to this
                    // screen's composition.
                    TextButton(onClick = { scope.launch { removePartyPeer(prefs, peer, context) } }) {
                        Text("Remove ${peer.name}", color = BitcoinOrange)
                    }
                }
            }
        }

        // The overlay is declared after the column in the Box, so it draws over the whole screen
        // whenever isOpen is true.
        QrScannerOverlay(isOpen = showScanner.value, onClose = ScannerCloseAction(showScanner), onScanned = onScanned)
        if (showScanner.value) {
            scanHint.value?.let {
                Text(it, color = BitcoinOrange, modifier = Modifier.align(Alignment.Center).statusBarsPadding())
            }
        }
    }

    // Both dismissing the dialog and pressing Close go through helpers given showShareQr, while
    // Send the app launches its work in the screen scope.
    if (showShareQr.value) {
        AlertDialog(
            onDismissRequest = DismissShareQrDialog(showShareQr),
            title = { Text("Share the app") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    dlQr.value?.let { Image(it.asImageBitmap(), contentDescription = "App download QR", modifier = Modifier.size(220.dp)) }
                    Text("Scan to download, or send the app directly")
                }
            },
            confirmButton = { TextButton(onClick = ShareApkAction(scope, context)) { Text("Send the app") } },
            dismissButton = { TextButton(onClick = DismissShareQrButton(showShareQr)) { Text("Close") } },
        )
    }
}

@Composable
private fun PartyButton(label: String, onClick: () -> Unit) {
    // The clip comes before the background and clickable, so the tinted fill and the touch ripple
    // both follow the rounded corners.
    Text(
        label,
        color = BitcoinOrange,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BitcoinOrange.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(14.dp),
    )
}
