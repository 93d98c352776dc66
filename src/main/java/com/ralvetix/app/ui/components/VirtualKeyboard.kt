/*
 * Draws an on-screen keyboard in Compose and reports each key press as a string through one onKey
 * callback. Remembered state for the current layer, a one-shot shift and a caps lock decides which
 * rows are drawn and whether letters go out in upper case. Each row is built from small key
 * composables. These run a tap gesture, show a raised or inset look while pressed, and then call
 * back into the local emit path. The backspace key also repeats while held, and a coroutine job
 * that is cancelled on release or disposal drives the repeats.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shared height for every key and every row, so all rows line up whatever their key weights.
 */
private val KEY_H = 46.dp
private val KEY_R = 10.dp
private val GAP = 5.dp

// Special keys are passed to onKey by keysym name ("BackSpace", "comma", "space", ...).

/** Custom on-screen keyboard with alpha, numeric and symbol layers and Caps Lock. */
@Composable
fun VirtualKeyboard(onKey: (String) -> Unit, modifier: Modifier = Modifier) {
    // Only this Column reads the layer; switching it swaps the top three rows while the bottom row
    // stays.
    var layer by remember { mutableStateOf(Layer.ALPHA) }
    var shifted by remember { mutableStateOf(false) }
    var capsLock by remember { mutableStateOf(false) }
    // Derived again on each recomposition; either a one-shot shift or caps lock makes letters
    // upper case.
    val up = shifted || capsLock

    // Sends a key and releases a one-shot shift.
    fun emit(k: String) {
        onKey(k)
        // One-shot shift clears after a single key, but stays while caps lock is on, so locked
        // typing keeps upper case.
        if (shifted && !capsLock) shifted = false
    }

    // Letter keys follow the shift state on the alpha layer.
    fun ch(c: String) {
        // Upper-cases only on the alpha layer, so a leftover shift never alters digits or symbols.
        emit(if (up && layer == Layer.ALPHA) c.uppercase() else c)
    }

    Column(
        modifier
            .background(Neo.surface)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        when (layer) {
            Layer.ALPHA -> {
                // CRow shows the upper-case label itself but passes the lower-case letter to ch,
                // which does the real upper-casing.
                CRow("q w e r t y u i o p".split(" "), up, ::ch)
                // The 18dp padding on each side narrows this nine-key row against the ten-key row
                // above.
                CRow("a s d f g h j k l".split(" "), up, ::ch, 18.dp)
                // Weights 1.4 + 7×1 + 1.4 give 9.8 parts, so shift and backspace are each 1.4
                // times a letter key.
                Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                    SKey(if (capsLock) "⇪" else "⇧", Modifier.weight(1.4f), active = up) {
                        // Cycles off → one-shot shift → caps lock → off; from shift a second tap
                        // sets capsLock while shifted stays true, and the third tap clears both.
                        if (capsLock) { capsLock = false; shifted = false } else if (shifted) capsLock = true else shifted = true
                    }
                    "z x c v b n m".split(" ").forEach { c -> CKey(if (up) c.uppercase() else c, Modifier.weight(1f)) { ch(c) } }
                    // Sends the keysym name rather than a character; RKey repeats it while held.
                    RKey("⌫", Modifier.weight(1.4f)) { emit("BackSpace") }
                }
            }
            Layer.NUM -> {
                // Digits and symbols go through emit directly, since ch would only matter on the
                // alpha layer.
                SRow("1 2 3 4 5 6 7 8 9 0".split(" "), ::emit)
                // The escaped quote is a single key that sends a literal double quote.
                SRow("- / : ; ( ) $ & @ \"".split(" "), ::emit)
                Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                    // Moves NUM to SYM; the bottom-row key returns to ALPHA from either layer.
                    SKey("#+=", Modifier.weight(1.4f)) { layer = Layer.SYM }
                    ". , ? ! '".split(" ").forEach { c -> CKey(c, Modifier.weight(1f)) { emit(c) } }
                    RKey("⌫", Modifier.weight(1.4f)) { emit("BackSpace") }
                }
            }
            Layer.SYM -> {
                SRow("[ ] { } # % ^ * + =".split(" "), ::emit)
                // The escaped backslash is one key that sends a single backslash.
                SRow("_ \\ | ~ < > ` @ !".split(" "), ::emit)
                Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                    SKey("123", Modifier.weight(1.4f)) { layer = Layer.NUM }
                    ". , ? ! '".split(" ").forEach { c -> CKey(c, Modifier.weight(1f)) { emit(c) } }
                    RKey("⌫", Modifier.weight(1.4f)) { emit("BackSpace") }
                }
            }
        }

        // Shared bottom row shown under every layer; its comma, period and space keys send keysym
        // names, not literal characters.
        Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
            SKey(if (layer == Layer.ALPHA) "123" else "ABC", Modifier.weight(1.4f)) {
                // From NUM or SYM this always goes back to ALPHA, never from SYM to NUM.
                layer = if (layer == Layer.ALPHA) Layer.NUM else Layer.ALPHA
                shifted = false
                // Leaving or entering the alpha layer drops both shift states, so each visit to
                // letters starts in lower case.
                capsLock = false
            }
            CKey(",", Modifier.weight(1f)) { emit("comma") }
            // Weight 5 of the row's 9.8 gives the space bar about half the width that remains
            // after the gaps.
            CKey("space", Modifier.weight(5f), fontSize = 13) { emit("space") }
            CKey(".", Modifier.weight(1f)) { emit("period") }
            AKey("⏎", Modifier.weight(1.4f)) { emit("Return") }
        }
    }
}

// ── Rows ──────────────────────────────────────────────────

// Sends a key, then drops a one-shot shift unless caps lock holds it.
private fun emit(
    onKey: (String) -> Unit,
    shifted: MutableState<Boolean>,
    capsLock: MutableState<Boolean>,
    k: String,
) {
    onKey(k)
    if (shifted.value && !capsLock.value) {
        shifted.value = false
    }
}

// Sends a character, prefixed with "shift+" while shifted on the alpha layer.
private fun ch(
    up: Boolean,
    layer: MutableState<Layer>,
    onKey: (String) -> Unit,
    shifted: MutableState<Boolean>,
    capsLock: MutableState<Boolean>,
    c: String,
) {
    emit(onKey, shifted, capsLock, if (up && layer.value == Layer.ALPHA) "shift+$c" else c)
}

@Composable
private fun CRow(keys: List<String>, up: Boolean, onKey: (String) -> Unit, inset: Dp = 0.dp) {
    Row(
        Modifier.fillMaxWidth().height(KEY_H).padding(horizontal = inset),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        for (c in keys) {
            val s = if (up) c.uppercase() else c
            // Keeps one tap lambda per key and makes a new one only when onKey or the key text
            // changes.
            val tap = remember(onKey, c) { { onKey(c) } }
            CKey(s, Modifier.weight(1f), onTap = tap)
        }
    }
}

@Composable
private fun SRow(keys: List<String>, onKey: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(KEY_H),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        for (c in keys) {
            val tap = remember(onKey, c) { { onKey(c) } }
            CKey(c, Modifier.weight(1f), onTap = tap)
        }
    }
}

// ── Keys ──────────────────────────────────────────────────

/** One neumorphic key. Passive — no hold/repeat behaviour. */
@Composable
private fun CKey(label: String, modifier: Modifier = Modifier, fontSize: Int = 19, onTap: () -> Unit) {
    // Local press state that drives both the inset look and the brighter label.
    var pressed by remember { mutableStateOf(false) }
    val c = Neo.surfaceRaised
    val l = Neo.shadowLight
    val d = Neo.shadowDark
    val tc = Neo.textPrimary
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(
                if (pressed) Modifier.neoInset(l, d, KEY_R) else Modifier.neoRaised(l, d, KEY_R)
            )
            .clip(RoundedCornerShape(KEY_R))
            .background(c)
            .pointerInput(label) {
                // The inset look lasts until the pointer lifts, and onTap runs once after
                // tryAwaitRelease returns.
                detectTapGestures(onPress = {
                    pressed = true
                    tryAwaitRelease()
                    pressed = false
                    onTap()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = tc.copy(alpha = if (pressed) 0.9f else 0.7f),
            fontSize = fontSize.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/** Neumorphic key that looks inset while pressed and raised otherwise. */
@Composable
private fun SKey(
    label:   String,
    modifier: Modifier = Modifier,
    active:  Boolean   = false,
    onTap:   () -> Unit
) {
    var pressed by remember { mutableStateOf(false) }
    val bg = Neo.surfaceRaised
    val l  = Neo.shadowLight
    val d  = Neo.shadowDark
    // Orange marks an active modifier, such as the shift key while shifted or caps-locked;
    // otherwise the secondary text colour is used.
    val tc = if (active) BitcoinOrange.copy(alpha = 0.8f) else Neo.textSecondary

    Box(
        modifier = modifier
            .height(KEY_H)
            .then(if (pressed) Modifier.neoInset(l, d, KEY_R) else Modifier.neoRaised(l, d, KEY_R))
            .clip(RoundedCornerShape(KEY_R))
            .background(bg)
            .pointerInput(label) {
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                        onTap()
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = tc, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    }
}

@Composable
private fun RKey(
    label: String,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Holds the running repeat coroutine so that both release and disposal can cancel it.
    val repeatJob = remember { mutableStateOf<Job?>(null) }

    val light = Neo.shadowLight
    val dark = Neo.shadowDark

    // Stops a running repeat if the key leaves composition while it is still held.
    DisposableEffect(Unit) { onDispose { repeatJob.value?.cancel() } }

    val shape = RoundedCornerShape(KEY_R)
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(if (pressed.value) Modifier.neoInset(light, dark, KEY_R) else Modifier.neoRaised(light, dark, KEY_R))
            .clip(shape)
            .background(Neo.surfaceRaised)
            .pointerInput(Unit) {
                // Press-and-hold repeats the key's action until release
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        onTap()
                        repeatJob.value = scope.launch {
                            // Holding for one second gives one immediate call plus repeats at
                            // 400ms, then every 50ms, about 14 calls in all.
                            delay(400)
                            // The loop ends only through cancellation, which comes from the
                            // release handling or onDispose.
                            while (isActive) {
                                onTap()
                                delay(50)
                            }
                        }
                        tryAwaitRelease()
                        repeatJob.value?.cancel()
                        repeatJob.value = null
                        pressed.value = false
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Keycap label, 17sp
        Text(
            text = label,
            color = Neo.textSecondary,
            fontSize = 17.sp,
        )
    }
}

// A single keyboard key: raised while idle, inset while pressed.
@Composable
private fun AKey(
    label: String,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val sl = Neo.shadowLight; val sd = Neo.shadowDark
    val isPressed = pressed.value
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(
                if (isPressed) Modifier.neoInset(sl, sd, KEY_R) else Modifier.neoRaised(sl, sd, KEY_R)
            )
            .clip(RoundedCornerShape(KEY_R))
            .background(Neo.surfaceRaised)
            .pointerInput(Unit) {
                // onTap runs only when tryAwaitRelease reports a real release; a cancelled press
                // such as a drag-off sends nothing.
                detectTapGestures(onPress = {
                    pressed.value = true
                    val released = tryAwaitRelease()
                    pressed.value = false
                    if (released) onTap()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // Orange bold label marks the Return key apart from the other keys.
        Text(label, color = BitcoinOrange.copy(alpha = 0.7f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
