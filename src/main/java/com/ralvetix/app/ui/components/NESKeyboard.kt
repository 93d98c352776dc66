package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvetix.app.ui.theme.ControllerStyle
import com.ralvetix.app.ui.theme.NES

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val KEY_H = 42.dp
private val GAP = 4.dp

// Three keyboard layers: letters (ALPHA), numbers/punctuation (NUM),
// and symbols (SYM). The bottom-row toggle shows "123" on ALPHA and "ABC"
// on the other layers; NUM and SYM switch between each other with their
// own "#+=" / "123" keys.

/**
 * NES-styled on-screen keyboard. Keys use the controller's d-pad colours on
 * a tray in the controller's face colour.
 *
 * **Interaction model**: sticky modifiers. Tap `Ctrl` arms the next keystroke
 * with Control held, then auto-releases after that keystroke fires (sends one
 * chord). Tap it again before a keystroke to release the arm without sending.
 * Tap `shift` once for a one-shot shift, a second time for caps lock, and a
 * third time to release caps lock. The three-layer keyboard (qwerty /
 * numbers / symbols) is the same pattern phones use.
 */
@Composable
fun NESKeyboard(
    style: ControllerStyle = ControllerStyle.CLASSIC,
    onKey: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = paletteFor(style)
    val isClassic = style == ControllerStyle.CLASSIC
    // Tray behind the keys uses the body colour; keys go on the `dpad`
    // colour.
    val trayBg = c.body
    val keyBg = c.dpad
    val keyBgP = c.dpadHi
    val keyText = c.labelMuted
    // On the classic style, active states (shift, Ctrl, return) use the dedicated label colour.
    // Other styles reuse the muted label colour, so active and idle keys look alike there.
    val accentText = if (isClassic) NES.ClassicLabel else c.labelMuted

    var layer by remember { mutableStateOf(NKLayer.ALPHA) }
    // Two related bits — `shifted` is the one-shot `shift` modifier for the
    // next keystroke. `capsLock` is the latched state: a second shift tap
    // enters it, the next tap releases it. The keys render uppercase if
    // EITHER bit is true, but only `shifted` (one-shot) is cleared after a
    // keystroke.
    var shifted by remember { mutableStateOf(false) }
    var capsLock by remember { mutableStateOf(false) }
    // `ctrlHeld` is a sticky modifier — tap to arm Control, the NEXT keystroke
    // ships as "ctrl+X" and the bit clears. Tapping it again before a key
    // fires turns the arm back off.
    var ctrlHeld by remember { mutableStateOf(false) }

    val uppercase = shifted || capsLock

    fun emit(k: String) {
        // Ctrl is applied last, so it is always the outermost prefix.
        val out = if (ctrlHeld) "ctrl+$k" else k
        onKey(out)
        // Sticky ctrl: any keystroke that ships "ctrl+X" consumes the arm.
        // One-shot shift: only consumed when not in caps-lock mode.
        if (shifted && !capsLock) shifted = false
        if (ctrlHeld) ctrlHeld = false
    }

    fun keyWithLayer(cc: String) {
        // The "shift+" prefix is added only on ALPHA, and the key name stays lowercase. With caps
        // on, tapping "a" sends "shift+a", or "ctrl+shift+a" if Ctrl is armed.
        emit(if (uppercase && layer == NKLayer.ALPHA) "shift+$cc" else cc)
    }

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(trayBg)
            .padding(8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(c.face)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        when (layer) {
            NKLayer.ALPHA -> {
                KeyRow(listOf("q","w","e","r","t","y","u","i","o","p"), uppercase, keyBg, keyBgP, keyText, ::keyWithLayer)
                // The 16 dp indent is applied to both sides, centring the nine keys under the
                // ten-key row above.
                KeyRow(listOf("a","s","d","f","g","h","j","k","l"), uppercase, keyBg, keyBgP, keyText, ::keyWithLayer, indent = 16.dp)
                // Third row: shift, the last letters, backspace.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(KEY_H),
                    horizontalArrangement = Arrangement.spacedBy(GAP),
                    verticalAlignment = Alignment.Top,
                ) {
                    // First tap = one-shot shift; second tap = caps lock;
                    // tapping while locked releases both. The label shows
                    // ⇪ while caps lock is on, ⇧ otherwise.
                    NKey(if (capsLock) "⇪" else "⇧", Modifier.weight(1.4f), keyBg, keyBgP, if (uppercase) accentText else keyText) {
                        // Order of states: off → shifted → shifted+capsLock → off. Releasing caps
                        // must clear both bits, or the next keystroke would still go out shifted.
                        if (capsLock) { capsLock = false; shifted = false }
                        else if (shifted) capsLock = true
                        else shifted = true
                    }
                    for (k in listOf("z","x","c","v","b","n","m")) {
                        val s = if (uppercase) k.uppercase() else k
                        NKey(s, Modifier.weight(1f), keyBg, keyBgP, keyText, fontSize = 17) { keyWithLayer(k) }
                    }
                    NRepKey("⌫", Modifier.weight(1.4f), keyBg, keyBgP, keyText) { emit("BackSpace") }
                }
            }
            NKLayer.NUM -> {
                // NUM and SYM keys emit their literal character unshifted and unprefixed by shift.
                // Only a Ctrl arm can decorate them.
                KeyRow(listOf("1","2","3","4","5","6","7","8","9","0"), false, keyBg, keyBgP, keyText, ::emit)
                // "\$" is escaped so Kotlin does not read it as a string template.
                KeyRow(listOf("-","/",":",";","(",")", "\$","&","@", "\""), false, keyBg, keyBgP, keyText, ::emit)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(KEY_H),
                    horizontalArrangement = Arrangement.spacedBy(GAP),
                    verticalAlignment = Alignment.Top,
                ) {
                    NKey("#+=", Modifier.weight(1.4f), keyBg, keyBgP, keyText) { layer = NKLayer.SYM }
                    for (k in listOf(".",",","?","!","'")) {
                        NKey(k, Modifier.weight(1f), keyBg, keyBgP, keyText) { emit(k) }
                    }
                    NRepKey("⌫", Modifier.weight(1.4f), keyBg, keyBgP, keyText) { emit("BackSpace") }
                }
            }
            NKLayer.SYM -> {
                KeyRow(listOf("[","]","{","}","#","%","^","*","+","="), false, keyBg, keyBgP, keyText, ::emit)
                KeyRow(listOf("_","\\","|","~","<",">","`","@","!"), false, keyBg, keyBgP, keyText, ::emit)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(KEY_H),
                    horizontalArrangement = Arrangement.spacedBy(GAP),
                    verticalAlignment = Alignment.Top,
                ) {
                    NKey("123", Modifier.weight(1.4f), keyBg, keyBgP, keyText) { layer = NKLayer.NUM }
                    for (k in listOf(".",",","?","!","'")) {
                        NKey(k, Modifier.weight(1f), keyBg, keyBgP, keyText) { emit(k) }
                    }
                    NRepKey("⌫", Modifier.weight(1.4f), keyBg, keyBgP, keyText) { emit("BackSpace") }
                }
            }
        }
        // Bottom row: layer toggle → sticky Ctrl → comma → space → period →
        // return.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(KEY_H),
            horizontalArrangement = Arrangement.spacedBy(GAP),
            verticalAlignment = Alignment.Top,
        ) {
            val toggleLabel = if (layer == NKLayer.ALPHA) "123" else "ABC"
            NKey(toggleLabel, Modifier.weight(1.4f), keyBg, keyBgP, keyText) {
                // NUM and SYM both return to ALPHA, and ALPHA always opens NUM. Clearing shift and
                // caps here means caps lock does not persist across a layer round-trip.
                layer = if (layer == NKLayer.ALPHA) NKLayer.NUM else NKLayer.ALPHA
                shifted = false
                capsLock = false
            }
            // Sticky Ctrl. Tapping the key toggles ctrlHeld: held = next
            // keystroke ships "ctrl+X" then ctrlHeld releases (one-shot
            // armed).
            NKey("Ctrl", Modifier.weight(1.2f), keyBg, keyBgP, if (ctrlHeld) accentText else keyText, fontSize = 11) {
                ctrlHeld = !ctrlHeld
            }
            // Comma, single tap, no repeat.
            NKey(",", Modifier.weight(0.8f), keyBg, keyBgP, keyText) { emit("comma") }
            // The bottom-row weights sum to 9.6, so space takes about 4/9.6 ≈ 42% of the width
            // left after gaps.
            NKey("space", Modifier.weight(4.0f), keyBg, keyBgP, keyText, fontSize = 12) { emit("space") }
            // Period.
            NKey(".", Modifier.weight(0.8f), keyBg, keyBgP, keyText) { emit("period") }
            NKey("⏎", Modifier.weight(1.4f), keyBg, keyBgP, accentText, fontSize = 15) { emit("Return") }
        }
    }
}

@Composable
private fun KeyRow(
    keys: List<String>,
    uppercase: Boolean,
    bg: Color,
    bgPressed: Color,
    text: Color,
    onTap: (String) -> Unit,
    indent: Dp = 0.dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(KEY_H)
            .padding(horizontal = indent),
        horizontalArrangement = Arrangement.spacedBy(GAP),
        verticalAlignment = Alignment.Top,
    ) {
        for (k in keys) {
            // Only the displayed label is uppercased. onTap still receives the original lowercase
            // string, and the shift is expressed by the caller's prefix.
            val label = if (uppercase) k.uppercase() else k
            NKey(label, Modifier.weight(1f), bg, bgPressed, text, fontSize = 17) { onTap(k) }
        }
    }
}

@Composable
private fun NKey(
    label: String,
    modifier: Modifier = Modifier,
    bg: Color,
    bgPressed: Color,
    text: Color,
    fontSize: Int = 13,
    onTap: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val keyShape = RoundedCornerShape(4.dp)
    // A faint top-light + bottom-dark gradient on rest makes the key read as
    // a dome rather than a flat slab.
    val baseBrush = Brush.verticalGradient(
        if (pressed.value) listOf(bgPressed, bg) else listOf(bg, bg.copy(alpha = 0.9f))
    )
    // The faint highlight border is drawn only at rest. Dropping it while pressed, along with the
    // reversed gradient, makes the key look sunk.
    Box(
        modifier = modifier
            .height(KEY_H)
            .clip(keyShape)
            .background(baseBrush)
            .then(
                if (!pressed.value) Modifier.border(
                    0.5.dp,
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.06f), Color.Transparent)
                    ),
                    keyShape,
                ) else Modifier
            )
            .pointerInput(label) {
                // tryAwaitRelease returns false when the gesture is cancelled, for example by a
                // drag off the key. In that case the key un-presses without firing. Keying
                // pointerInput on label restarts detection when the label changes, as with the
                // shift glyph.
                detectTapGestures(onPress = {
                    pressed.value = true
                    val released = tryAwaitRelease()
                    pressed.value = false
                    if (released) onTap()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps longer labels like "space" or "#+=" from wrapping inside narrow keys.
        Text(label, color = text, fontSize = fontSize.sp, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/**
 * Backspace-style key: tap fires [onTap] once, holding auto-repeats it.
 * Release / cancel stops the repeat job. The Compose `rememberCoroutineScope`
 * is bound to the composable's lifecycle so a stuck hold can never outlive
 * the keyboard.
 */
@Composable
private fun NRepKey(
    label: String,
    modifier: Modifier,
    bg: Color,
    bgPressed: Color,
    text: Color,
    onTap: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val job = remember { mutableStateOf<Job?>(null) }
    // Cancel the hold on composable disposal so a hold can't outlive the
    // keyboard if its sheet is dismissed mid-press.
    DisposableEffect(Unit) { onDispose { job.value?.cancel() } }
    Box(
        modifier = modifier
            .height(KEY_H)
            .clip(RoundedCornerShape(4.dp))
            .background(
                Brush.verticalGradient(
                    if (pressed.value) listOf(bgPressed, bg) else listOf(bg, bg.copy(alpha = 0.9f))
                )
            )
            .pointerInput(Unit) {
                // The first call fires on touch-down, before release, so a quick tap deletes once.
                // Holding starts repeats after 300 ms, then one every 25 ms. A 1-second hold gives
                // about 1 + 29 = 30 calls, fewer if onTap itself takes time.
                detectTapGestures(onPress = {
                    pressed.value = true
                    onTap()
                    job.value = scope.launch {
                        delay(300)
                        while (true) {
                            onTap()
                            delay(25)
                        }
                    }
                    tryAwaitRelease()
                    job.value?.cancel()
                    job.value = null
                    pressed.value = false
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = text, fontSize = 16.sp)
    }
}
