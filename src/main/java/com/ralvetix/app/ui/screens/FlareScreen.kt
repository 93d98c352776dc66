/*
 * Provides a chat screen for exchanging text and photos with party peers that are read from
 * preferences. Messages come from the shared FlareStore and are filtered to the selected peer.
 * Sending follows the same steps for text and photos: a SENDING message is added to FlareStore
 * first, so it appears in the thread at once. FlareClient then sends it on an IO coroutine, and
 * its result sets the message to SENT or FAILED by id. The sender identity is loaded once when the
 * screen starts. Until it is ready, sendText and sendPhoto return without doing anything.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.FlareClient
import com.ralvetix.app.fips.FlareMessage
import com.ralvetix.app.fips.FlareStore
import com.ralvetix.app.fips.PartyPeer
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SurfaceDark
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Flare: send text and photos to a scanned party peer. One conversation is
// shown at a time; a peer strip appears when there is more than one peer.
// Photos are downsampled (long edge around 1600px) and sent as JPEG q80.
@Composable
fun FlareScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { FipsPreferences(context) }
    val scope = rememberCoroutineScope()
    // Stays null until ensureIdentity completes in the first LaunchedEffect; both send helpers
    // return early while it is null.
    val identity = remember { mutableStateOf<FipsNative.Identity?>(null) }
    // Starts as "Phone" and is replaced by prefs.partyName() once it loads, so a message sent
    // before then carries the placeholder name.
    val myName = remember { mutableStateOf("Phone") }

    // Known party peers, observed so the strip follows changes.
    val peers by prefs.getPartyPeersFlow().collectAsState(initial = emptyList())
    // Holds the npub of the open conversation; null means no peer is selected, which the screen
    // shows as the empty placeholder.
    val selectedNpub = remember { mutableStateOf<String?>(null) }

    // All messages across all peers; filtered per selected peer below.
    val allMessages by FlareStore.messages.collectAsState()

    // Keyed on Unit, so the identity and the name load once per composition of this screen, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        identity.value = FipsManager.ensureIdentity(prefs)
        myName.value = prefs.partyName()
    }
    // Select the first peer when nothing valid is selected.
    LaunchedEffect(peers) {
        // Also re-selects when the selected peer disappears from the list. For example, if peers
        // [A, B] with B selected change to [A], the selection moves to A; an empty list sets it to
        // null.
        if (selectedNpub.value == null || peers.none { it.npub == selectedNpub.value }) {
            selectedNpub.value = peers.firstOrNull()?.npub
        }
    }

    // Looked up on every recomposition, so a renamed peer or an IP change shows in the header
    // without a new selection.
    val peer = peers.firstOrNull { it.npub == selectedNpub.value }
    // Keyed on the selected npub so the filter lambda is rebuilt when the conversation changes;
    // derivedStateOf re-filters when the store's message list changes.
    val messages = remember(selectedNpub.value) {
        derivedStateOf {
            allMessages.filter { m -> m.peerNpub == selectedNpub.value }
        }
    }.value
    // One list state is shared across conversations, so switching peers keeps the scroll position
    // until the message count changes.
    val listState = rememberLazyListState()
    val draft = remember { mutableStateOf("") }

    // Auto-scroll to bottom on new messages.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // The picked photo goes to whichever peer is selected when the result returns; a cancelled
    // pick gives a null uri and sends nothing.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            sendPhoto(peer, scope, identity, context, myName, uri)
        }
    }

    // OS back behaves like the "‹ Back" button.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceDark)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "‹ Back",
                color = TextMuted,
                fontSize = 15.sp,
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(6.dp)
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("FLARE", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp, color = TextPrimary)
                if (peer != null) {
                    // The label only reflects whether the peer record has a non-blank IP; it does
                    // not check that the direct path works.
                    val path = when {
                        peer.ip.isNotBlank() -> "direct+mesh"
                        else -> "mesh"
                    }
                    Text(
                        text = "${peer.name}  ·  $path",
                        color = BitcoinOrange,
                        fontSize = 11.sp
                    )
                }
            }
            // Matches the width of the Back text so that SpaceBetween keeps the title column
            // roughly centred.
            Spacer(modifier = Modifier.size(48.dp)) // balance the left button
        }

        // Peer strip — only shown when there's more than one crew member. On a
        // single-peer device the thread itself is the whole screen.
        if (peers.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping a chip only changes selectedNpub; the derived filter and the header then
                // follow from that state.
                peers.forEach { p ->
                    val active = p.npub == selectedNpub.value
                    Text(
                        p.name,
                        color = if (active) BitcoinOrange else TextMuted,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (active) BitcoinOrange.copy(alpha = 0.12f) else Color.Transparent)
                            .border(1.dp, if (active) BitcoinOrange.copy(alpha = 0.4f) else BubbleBorder, RoundedCornerShape(10.dp))
                            .clickable { selectedNpub.value = p.npub }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            }
        }

        // This branch also shows briefly on first launch, before the peers flow emits and the
        // selection effect runs.
        if (peer == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "No party peers yet — scan a phone first",
                    color = TextMuted,
                    fontSize = 14.sp
                )
            }
        } else {
            // Weight 1f lets the list take all the height left between the header and the input
            // row, which imePadding lifts above the keyboard.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys use message ids, so a status change recomposes only that bubble and items
                // keep their place when new ones are added.
                items(messages, key = { it.id }) { m ->
                    MessageBubble(m)
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Photo picker — opens the system content picker.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(BubbleTheirs)
                        .border(1.dp, BubbleBorder, RoundedCornerShape(12.dp))
                        .clickable { pickPhoto.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Image,
                        contentDescription = "Beam a photo",
                        tint = BitcoinOrange,
                        modifier = Modifier.size(22.dp)
                    )
                }

                // singleLine with ImeAction.Send makes the keyboard's action key send instead of
                // inserting a newline.
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    placeholder = { Text("Beam a message", color = TextMuted) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    textStyle = TextStyle(color = TextPrimary, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = {
                        sendText(peer, scope, identity, draft, myName)
                    }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = Color.White.copy(alpha = 0.3f),
                        unfocusedBorderColor = Color.White.copy(alpha = 0.12f),
                        cursorColor = BitcoinOrange
                    )
                )

                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(BitcoinOrange.copy(alpha = 0.15f))
                        .border(1.dp, BitcoinOrange.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .clickable { sendText(peer, scope, identity, draft, myName) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("➤", color = BitcoinOrange, fontSize = 18.sp)
                }
            }
        }
    }
}

/**
 * Fill used both for incoming bubbles and for the photo button background.
 */
private val BubbleTheirs = Color.White.copy(alpha = 0.07f)
/**
 * Shared faint border for incoming bubbles, inactive peer chips and the photo button.
 */
private val BubbleBorder = Color.White.copy(alpha = 0.08f)

/**
 * Renders one message as a bubble capped at 300dp wide: outgoing messages sit on the right with an
 * orange tint, incoming ones on the left, followed by an optional photo, optional text and a
 * status line.
 */
@Composable
internal fun MessageBubble(msg: FlareMessage) {
    val align = if (msg.fromMe) Arrangement.End else Arrangement.Start
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = align) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (msg.fromMe) BitcoinOrange.copy(alpha = 0.14f) else BubbleTheirs)
                .border(1.dp, if (msg.fromMe) BitcoinOrange.copy(alpha = 0.35f) else BubbleBorder, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Photo (if any), loaded from its local cache path.
            if (msg.photoPath.isNotBlank()) {
                // Decoded off the main thread, once per path.
                val photoBitmap = remember(msg.photoPath) { mutableStateOf<Bitmap?>(null) }
                // Decodes with maxPx 800, so a bubble holds a smaller bitmap than the up-to-1600px
                // JPEG that was sent.
                LaunchedEffect(msg.photoPath) {
                    photoBitmap.value = withContext(Dispatchers.IO) { decodeSampledPhoto(msg.photoPath, 800) }
                }
                val photoBmp = photoBitmap.value
                // Nothing is drawn while decoding is still running or after it fails, so the
                // bubble then shows only its text and status line.
                if (photoBmp != null) {
                    Image(
                        bitmap = photoBmp.asImageBitmap(),
                        contentDescription = "Beamed photo",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
            if (msg.text.isNotBlank()) {
                Text(msg.text, color = TextPrimary, fontSize = 15.sp)
            }
            // The when covers every Status value; incoming messages show the sender's name in
            // place of a delivery state.
            val statusText = when (msg.status) {
                FlareMessage.Status.SENDING -> "sending…"
                FlareMessage.Status.SENT -> "sent · E2E via mesh"
                FlareMessage.Status.FAILED -> "failed — tap to retry later"
                FlareMessage.Status.RECEIVED -> msg.name
            }
            Text(
                statusText,
                color = if (msg.status == FlareMessage.Status.FAILED) BitcoinOrange else TextMuted,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

// Decodes an image file, halving the sample size until the larger edge fits
// under maxPx. Returns null if decoding fails.
internal fun decodeSampledPhoto(path: String, maxPx: Int): Bitmap? = try {
    // inJustDecodeBounds reads only the image size and returns no pixels, so no memory is spent on
    // the first pass.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    // The sample doubles while halving it once more would still leave the long edge at least
    // maxPx. With a 4000px edge and maxPx 800: 4000/2=2000 gives 2, 4000/4=1000 gives 4, and
    // 4000/8=500 stops, so sample is 4 and the decode is about 1000px. If the bounds pass fails,
    // the dimensions are non-positive and sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // Any decode failure, including a missing file, gives null, which MessageBubble treats as no
    // photo.
    BitmapFactory.decodeFile(path, opts)
} catch (_: Exception) {
    null
}

// Compress an arbitrary content URI (gallery pick) to JPEG bytes.
private suspend fun compressPhoto(context: android.content.Context, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        // Any exception from the resolver, such as a revoked URI, is caught and returned as null,
        // so sendPhoto then sends nothing.
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The stream is opened twice because the first decode reads to the end of it; the
            // second decode needs a fresh stream.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // Sample down until the long edge is at most 1600px to avoid decoding a large file at full size.
            var sample = 1
            // With a 4000px long edge: 4000 > 1600 gives 2, 2000 > 1600 gives 4, and 1000 stops.
            // The image is decoded at about 1000px.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return@withContext null
            val out = java.io.ByteArrayOutputStream()
            // JPEG at quality 80 drops any alpha channel; the bitmap is recycled right after,
            // because only the bytes are used from here on.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            bmp.recycle()
            out.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

/**
 * Does nothing when there is no peer, no identity yet, or the trimmed draft is empty; otherwise it
 * clears the field and sends the trimmed text.
 */
private fun sendText(
    peer: PartyPeer?,
    scope: kotlinx.coroutines.CoroutineScope,
    identity: androidx.compose.runtime.MutableState<FipsNative.Identity?>,
    draft: androidx.compose.runtime.MutableState<String>,
    myName: androidx.compose.runtime.MutableState<String>
) {
    val p = peer ?: return
    val me = identity.value ?: return
    val text = draft.value.trim()
    if (text.isEmpty()) return
    // The draft is cleared before the send starts, so a failed message is not restored to the
    // input field.
    draft.value = ""
    val msg = FlareMessage(
        id = java.util.UUID.randomUUID().toString(),
        peerNpub = p.npub, fromMe = true, name = myName.value,
        text = text, ts = System.currentTimeMillis(),
        status = FlareMessage.Status.SENDING
    )
    // Added on the calling thread before the coroutine starts, so the bubble shows as "sending…"
    // straight away.
    FlareStore.add(msg)
    scope.launch(Dispatchers.IO) {
        // Uses the peer captured at tap time, so switching conversations during the send still
        // delivers to the original peer.
        val ok = FlareClient.sendText(p, me.npub, myName.value, text)
        FlareStore.setStatus(msg.id, if (ok) FlareMessage.Status.SENT else FlareMessage.Status.FAILED)
    }
}

/**
 * Unlike sendText, it adds the message to the store only after compression and caching succeed, so
 * a failed compression leaves no bubble at all.
 */
private fun sendPhoto(
    peer: PartyPeer?,
    scope: kotlinx.coroutines.CoroutineScope,
    identity: androidx.compose.runtime.MutableState<FipsNative.Identity?>,
    context: android.content.Context,
    myName: androidx.compose.runtime.MutableState<String>,
    uri: Uri
) {
    val p = peer ?: return
    val me = identity.value ?: return
    scope.launch(Dispatchers.IO) {
        val bytes = compressPhoto(context, uri) ?: return@launch
        // Cache locally so the thread shows it immediately.
        val cacheDir = File(context.cacheDir, "flare")
        cacheDir.mkdirs()
        // The file name and the message id come from separate random UUIDs, so the id cannot be
        // derived from the path.
        val original = File(cacheDir, "${java.util.UUID.randomUUID()}.jpg")
        original.writeBytes(bytes)
        val msg = FlareMessage(
            id = java.util.UUID.randomUUID().toString(),
            peerNpub = p.npub, fromMe = true, name = myName.value,
            photoPath = original.absolutePath,
            ts = System.currentTimeMillis(),
            status = FlareMessage.Status.SENDING
        )
        FlareStore.add(msg)
        // The bytes are the same JPEG that was written to the cache file, so the sent photo
        // matches the local preview.
        val ok = FlareClient.sendPhoto(p, me.npub, myName.value, bytes)
        FlareStore.setStatus(msg.id, if (ok) FlareMessage.Status.SENT else FlareMessage.Status.FAILED)
    }
}
