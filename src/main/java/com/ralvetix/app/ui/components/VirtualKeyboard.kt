package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.Neo

private val KEY_H = 46.dp
private val KEY_R = 10.dp
private val GAP = 5.dp

// Special keys are passed to onKey by keysym name ("BackSpace", "comma", "space", ...).

/** Custom on-screen keyboard with alpha, numeric and symbol layers and Caps Lock. */
@Composable
fun VirtualKeyboard(onKey: (String) -> Unit, modifier: Modifier = Modifier) {
    // These flags are held with remember, so they survive recomposition but reset when the
    // composable leaves composition.
    var layer by remember { mutableStateOf(Layer.ALPHA) }
    var shifted by remember { mutableStateOf(false) }
    var capsLock by remember { mutableStateOf(false) }
    // Labels and sent letters both read this, so they stay in the same case.
    val up = shifted || capsLock

    // Sends a key and releases a one-shot shift.
    fun emit(k: String) {
        onKey(k)
        // A one-shot shift is released after the key is sent, but Caps Lock keeps it set, so a
        // later Caps Lock release must clear shifted as well.
        if (shifted && !capsLock) shifted = false
    }

    // Letter keys follow the shift state on the alpha layer.
    fun ch(c: String) {
        // Case is applied only on the alpha layer, so digits and symbols pass through unchanged
        // even if a shift flag were set.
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
                CRow("q w e r t y u i o p".split(" "), up, ::ch)
                // The 18.dp inset on both ends narrows this 9-key row so it sits staggered under
                // the 10-key row above.
                CRow("a s d f g h j k l".split(" "), up, ::ch, 18.dp)
                Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                    SKey(if (capsLock) "⇪" else "⇧", Modifier.weight(1.4f), active = up) {
                        // Shift cycles off → one-shot → Caps Lock → off; leaving Caps Lock clears
                        // both flags, because shifted stays true while capsLock is set.
                        if (capsLock) { capsLock = false; shifted = false } else if (shifted) capsLock = true else shifted = true
                    }
                    "z x c v b n m".split(" ").forEach { c -> CKey(if (up) c.uppercase() else c, Modifier.weight(1f)) { ch(c) } }
                    RKey("⌫", Modifier.weight(1.4f)) { emit("BackSpace") }
                }
            }
            Layer.NUM -> {
                SRow("1 2 3 4 5 6 7 8 9 0".split(" "), ::emit)
                SRow("- / : ; ( ) $ & @ \"".split(" "), ::emit)
                Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                    SKey("#+=", Modifier.weight(1.4f)) { layer = Layer.SYM }
                    ". , ? ! '".split(" ").forEach { c -> CKey(c, Modifier.weight(1f)) { emit(c) } }
                    RKey("⌫", Modifier.weight(1.4f)) { emit("BackSpace") }
                }
            }
            Layer.SYM -> {
                SRow("[ ] { } # % ^ * + =".split(" "), ::emit)
                SRow("_ \\ | ~ < > ` @ !".split(" "), ::emit)
                Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                    SKey("123", Modifier.weight(1.4f)) { layer = Layer.NUM }
                    ". , ? ! '".split(" ").forEach { c -> CKey(c, Modifier.weight(1f)) { emit(c) } }
                    RKey("⌫", Modifier.weight(1.4f)) { emit("BackSpace") }
                }
            }
        }

        Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
            SKey(if (layer == Layer.ALPHA) "123" else "ABC", Modifier.weight(1.4f)) {
                // Any non-alpha layer, NUM or SYM, returns to ALPHA, and ALPHA always opens NUM,
                // never SYM. Shift state is dropped so a new alpha layer always starts lowercase.
                layer = if (layer == Layer.ALPHA) Layer.NUM else Layer.ALPHA
                shifted = false
                capsLock = false
            }
            // Comma and period go out by keysym name, while the same glyphs on the NUM and SYM
            // rows go out as literal characters.
            CKey(",", Modifier.weight(1f)) { emit("comma") }
            // This row's weights total 9.8, so space takes about half the width.
            CKey("space", Modifier.weight(5f), fontSize = 13) { emit("space") }
            CKey(".", Modifier.weight(1f)) { emit("period") }
            AKey("⏎", Modifier.weight(1.4f)) { emit("Return") }
        }
    }
}

// ── Rows ──────────────────────────────────────────────────

@Composable
private fun CRow(keys: List<String>, up: Boolean, onKey: (String) -> Unit, inset: Dp = 0.dp) {
    Row(Modifier.fillMaxWidth().height(KEY_H).padding(start = inset, end = inset),
        horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
        // Rows pass the lowercase letter, and the caller decides the case, so only the label is
        // uppercased here.
        keys.forEach { c -> CKey(if (up) c.uppercase() else c, Modifier.weight(1f)) { onKey(c) } }
    }
}

@Composable
private fun SRow(keys: List<String>, onKey: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().height(KEY_H), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
        keys.forEach { s -> CKey(s, Modifier.weight(1f)) { onKey(s) } }
    }
}

// ── Keys ──────────────────────────────────────────────────

@Composable
private fun CKey(label: String, modifier: Modifier = Modifier, fontSize: Int = 17, onTap: () -> Unit) {
    val shape = RoundedCornerShape(KEY_R)
    // Clipping comes before background and clickable so both the fill and the press ripple follow
    // the rounded corners.
    Box(modifier.height(KEY_H).clip(shape).background(Neo.surface2).clickable(onClick = onTap), contentAlignment = Alignment.Center) {
        Text(label, color = Neo.textHi, fontSize = fontSize.sp, fontWeight = FontWeight.W600)
    }
}

@Composable
private fun SKey(label: String, modifier: Modifier = Modifier, active: Boolean = false, onTap: () -> Unit) {
    val shape = RoundedCornerShape(KEY_R)
    Box(
        modifier.height(KEY_H).clip(shape)
            .background(if (active) Neo.accentP else Neo.onFill.copy(alpha = 0.08f))
            .clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (active) Neo.accent else Neo.text, fontSize = 16.sp, fontWeight = FontWeight.W700) }
}

@Composable
private fun RKey(label: String, modifier: Modifier = Modifier, onTap: () -> Unit) {
    val shape = RoundedCornerShape(KEY_R)
    Box(modifier.height(KEY_H).clip(shape).background(Neo.dangerSoft).clickable(onClick = onTap), contentAlignment = Alignment.Center) {
        Text(label, color = Neo.danger, fontSize = 16.sp, fontWeight = FontWeight.W700)
    }
}

@Composable
private fun AKey(label: String, modifier: Modifier = Modifier, onTap: () -> Unit) {
    val shape = RoundedCornerShape(KEY_R)
    Box(modifier.height(KEY_H).clip(shape).background(Neo.accent).clickable(onClick = onTap), contentAlignment = Alignment.Center) {
        Text(label, color = Neo.onFill, fontSize = 16.sp, fontWeight = FontWeight.W700)
    }
}
