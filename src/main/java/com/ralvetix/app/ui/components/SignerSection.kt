/*
 * Shows a nostr signer panel: it loads a stored key (or offers to generate or import one), pairs
 * with a remote client from a bunker string, shows the session state from BunkerManager and draws
 * an approval card for the current pending request. Key, error and import text are held in state
 * objects that are passed to the key helpers, so those helpers can change what the panel shows. On
 * first entry the manager's state is refreshed before the key is read. A pairing string from the
 * caller is handled in its own effect, which reports the result through the notice line and then
 * calls onPairHandled. The approval card appears only while BunkerManager.pending is non-null.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvetix.app.NativeCore
import com.ralvetix.app.nostr.BunkerManager
import com.ralvetix.app.nostr.NostrSignerPreferences
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SuccessGreen
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * "Signer" — turns this phone into a NIP-46 signer. The device holds a nostr
 * key, pairs with a remote client through a `bunker://` string (arriving as
 * [pairUri] or scanned via [onScan]) and shows each incoming signature request
 * for the user to approve or deny.
 */
@Composable
fun SignerSection(
    pairUri: String?,
    onScan: () -> Unit,
    onPairHandled: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Remembered so one preferences instance serves every recomposition; both key loads read the
    // stored secret through it.
    val prefs = remember { NostrSignerPreferences(context) }

    // Null means no usable stored key and selects the generate and import branch below.
    // Held as states so the generate and import steps can update them.
    val keyInfoState = remember { mutableStateOf<JSONObject?>(null) }
    // Read with optString("npub") and optString("nsec") further down, so a missing field does not
    // throw.
    var keyInfo by keyInfoState // parsed secret: npub, nsec
    val keyErrorState = remember { mutableStateOf<String?>(null) }
    // Drawn only while keyInfo is null, above the generate and import controls.
    var keyError by keyErrorState
    val importTextState = remember { mutableStateOf("") }
    // Passed to importKey as the state object rather than the text, so that call can read the
    // field and change it.
    var importText by importTextState
    // Starts false each time this section enters composition; once tapped, nothing here hides the
    // nsec again.
    var showNsec by remember { mutableStateOf(false) }
    // notice and noticeError change together only through say; the text is drawn at the bottom,
    // red when noticeError is true and green otherwise.
    var notice by remember { mutableStateOf<String?>(null) }
    var noticeError by remember { mutableStateOf(false) }
    // Both flows recompose the section on every new value; a null pending hides the approval card.
    val bunkerState by BunkerManager.state.collectAsState()
    val pending by BunkerManager.pending.collectAsState()

    // A local function, so approve can be handed a reference to it and report its result in the
    // same notice line.
    fun say(msg: String, error: Boolean) { notice = msg; noticeError = error }

    // Keyed on Unit, so it runs once each time the section enters composition.
    LaunchedEffect(Unit) {
        BunkerManager.refreshState(context)
        // A key generated or imported while this load ran is newer than what it read.
        loadKey(prefs) { if (keyInfo == null) keyInfo = it }
    }

    // Deep-link arrival → pair with the requester's bunker string.
    LaunchedEffect(pairUri) {
        // Null or blank input leaves before onPairHandled, so the caller's value is not cleared in
        // that case.
        val uri = pairUri?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // Unlike the first effect, this load overwrites keyInfo with whatever it reads, even null.
        // It runs only when no key is shown yet.
        if (keyInfo == null) loadKey(prefs) { keyInfo = it }
        // A null result means pairing started; any other value is an error message to show.
        val err = BunkerManager.pair(context, uri)
        // For example, null gives a green "Pairing started…", and an error string is shown in red.
        say(err ?: "Pairing started…", err != null)
        // Called after both success and failure. If the caller then clears pairUri, the effect
        // runs again and returns at the blank check.
        onPairHandled()
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCopy(
            "Hold a nostr key on this phone and sign for it remotely — pair with your node's login QR (or any NIP-46 client), then approve each signature request as it arrives. Nothing signs without you."
        )
        // Checked outside the key branches, so the warning shows whether or not a key exists.
        if (bunkerState is BunkerManager.SignerState.Unavailable) {
            Text("Signing is unavailable on this device (native core missing).", color = Color(0xFFFF6B6B), fontSize = 12.sp)
        }

        if (keyInfo == null) {
            keyError?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 11.sp) }
            // The key is saved and the manager refreshed out of NoKey, which gates the scan action
            // below; an error is shown above the actions.
            WideAction("Generate signer key", {
                // The helper receives the state holders, so it can set keyInfo, which switches
                // this view to the identity branch, or set keyError.
                scope.launch { generateKey(prefs, context, keyInfoState, keyErrorState) }
            })
            GlassField(
                importText, { importText = it }, "or import nsec…",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (importText.isNotBlank()) scope.launch {
                        importKey(prefs, context, importTextState, keyInfoState, keyErrorState)
                    }
                }),
            )
            // Same step as the keyboard Done action above.
            WideAction("Import", { if (importText.isNotBlank()) scope.launch {
                importKey(prefs, context, importTextState, keyInfoState, keyErrorState)
            } })
        } else {
            // The else branch is reached only when keyInfo is non-null, so the assertion holds in
            // this composition pass.
            val info = keyInfo!!
            SectionHeader(Icons.Filled.Key, "Signer identity")
            MonoValue(label = "npub", value = info.optString("npub"), onCopy = {
                clipboard.setText(AnnotatedString(info.optString("npub")))
            })
            if (showNsec) {
                // secret = true only changes the value's colour; the copy still puts the full nsec
                // on the clipboard.
                MonoValue(label = "nsec", value = info.optString("nsec"), secret = true, onCopy = {
                    clipboard.setText(AnnotatedString(info.optString("nsec")))
                })
                SectionHint("Anyone with the nsec can sign as you — clear the clipboard after copying.")
            } else {
                Text(
                    "Show nsec",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showNsec = true }.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = TextMuted, fontSize = 11.sp,
                )
            }

            Spacer(modifier = Modifier.height(2.dp))
            // Copied into a local val because a delegated property cannot be smart cast, and the
            // when below reads subtype fields such as relay and clientName.
            val state = bunkerState
            // Used as an expression with no else branch, so this compiles only while these cases
            // cover every SignerState.
            val stateLabel = when (state) {
                is BunkerManager.SignerState.Unavailable -> "Unavailable on this device"
                is BunkerManager.SignerState.NoKey -> "No signer key yet"
                is BunkerManager.SignerState.Idle -> "Idle — pair to start"
                is BunkerManager.SignerState.Connecting -> "Connecting to ${state.relay}…"
                is BunkerManager.SignerState.AwaitingClient -> "Paired with \"${state.clientName}\" — waiting for the handshake to finish"
                is BunkerManager.SignerState.Ready -> "Ready for \"${state.clientName}\""
                is BunkerManager.SignerState.Failed -> state.reason
            }
            Text("Session", color = TextMuted, fontSize = 11.sp)
            Text(stateLabel, color = when (state) {
                is BunkerManager.SignerState.Failed -> Color(0xFFFF6B6B)
                is BunkerManager.SignerState.Ready -> SuccessGreen
                else -> TextPrimary
            }, fontSize = 13.sp, lineHeight = 17.sp)

            WideAction("Scan pairing QR", {
                // keyInfo can be set while the manager still reports NoKey. In that case the scan
                // is refused with a red notice instead of calling onScan.
                if (bunkerState is BunkerManager.SignerState.NoKey) say("Generate or import a signer key first.", true) else onScan()
            }, icon = Icons.Filled.QrCodeScanner)

            // End session is offered only in these three active states; Idle, Failed, NoKey and
            // Unavailable hide it.
            if (bunkerState is BunkerManager.SignerState.Ready ||
                bunkerState is BunkerManager.SignerState.AwaitingClient ||
                bunkerState is BunkerManager.SignerState.Connecting
            ) {
                Text(
                    "End session",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = SignerSectionUnpairAction).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = TextMuted, fontSize = 11.sp,
                )
            }

            // ── Approval prompt (the whole point: nothing signs silently) ──
            pending?.let { req ->
                Spacer(modifier = Modifier.height(2.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, BitcoinOrange.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Signature request", color = BitcoinOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // A blank client name falls back to the first 12 characters of the client
                    // pubkey. For example, a 64-character hex key shows as 12 characters followed
                    // by "…".
                    SummaryRow("Client", req.clientName.ifBlank { req.clientPubkey.take(12) + "…" })
                    SummaryRow("Kind", kindLabel(req.kind))
                    req.createdAt?.let {
                        // createdAt is in seconds and Date expects milliseconds, so 1700000000
                        // becomes 1700000000000. The format uses the device's default time zone,
                        // and Locale.US fixes only the digits and symbols.
                        SummaryRow("Time", SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(it * 1000)))
                    }
                    // Blank content is skipped. heightIn caps the box at 160 dp, so long content
                    // does not grow the card past that.
                    req.content?.takeIf { it.isNotBlank() }?.let { content ->
                        Text(
                            content,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(8.dp).heightIn(max = 160.dp),
                            color = TextPrimary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 14.sp,
                        )
                    }
                    if (req.tags.isNotEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // At most six tags are listed, each on one line and cut with an
                            // ellipsis. For 9 tags, six lines are followed by "+3 more".
                            req.tags.take(6).forEach { tag ->
                                Text(tag, color = TextMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            if (req.tags.size > 6) Text("+${req.tags.size - 6} more", color = TextMuted, fontSize = 9.sp)
                        }
                    }
                    // Both buttons take weight 1f, so Deny and Approve split the row into equal
                    // halves.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFE5484D).copy(alpha = 0.16f))
                                .border(1.dp, Color(0xFFE5484D).copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                                .clickable(onClick = SignerSectionDenyAction),
                            contentAlignment = Alignment.Center,
                        ) { Text("Deny", color = Color(0xFFFF8A8D), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(12.dp))
                                .background(BitcoinOrange.copy(alpha = 0.2f))
                                .border(1.dp, BitcoinOrange.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                                .clickable { scope.launch { approve(::say) } },
                            contentAlignment = Alignment.Center,
                        ) { Text("Approve", color = BitcoinOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }

        // A null or blank notice draws nothing.
        notice?.takeIf { it.isNotBlank() }?.let {
            Text(it, modifier = Modifier.fillMaxWidth(), color = if (noticeError) Color(0xFFFF6B6B) else SuccessGreen, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Hands the result to a callback instead of returning it, so each caller decides whether to
 * overwrite keyInfo.
 */
private suspend fun loadKey(prefs: NostrSignerPreferences, onLoaded: (JSONObject?) -> Unit) {
    val secret = prefs.secret()
    // Both a missing secret and an error from NativeCore give null, which shows the generate and
    // import controls. Otherwise the native result text is parsed as JSON, and JSONObject throws
    // if that text is not valid JSON.
    onLoaded(if (secret == null) null else NativeCore.nostrSecretFromAny(secret).takeIf { !NativeCore.isErr(it) }?.let { JSONObject(it) })
}

/** Human-readable label for the kind of event a request asks to sign. */
private fun kindLabel(kind: Long?): String = when (kind) {
    // Known kinds get a name plus their number; any other value falls through to the generic
    // label, so 5 shows as "Kind 5".
    null -> "Unknown kind"
    0L -> "Metadata (kind 0)"
    1L -> "Text note (kind 1)"
    3L -> "Contact list (kind 3)"
    4L -> "Direct message (kind 4)"
    7L -> "Reaction (kind 7)"
    14L -> "Chat message (kind 14)"
    22242L -> "Client authentication (kind 22242)"
    30078L -> "App-stored data (kind 30078)"
    else -> "Kind $kind"
}

/** Mono label/value row that copies on tap. */
@Composable
private fun MonoValue(label: String, value: String, secret: Boolean = false, onCopy: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(label, color = TextMuted, fontSize = 10.sp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable { onCopy() }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                value, modifier = Modifier.weight(1f),
                color = if (secret) Color(0xFFFFB86B) else TextPrimary,
                fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text("⧉", color = TextMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}
