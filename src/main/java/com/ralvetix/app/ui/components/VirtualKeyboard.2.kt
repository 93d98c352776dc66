package com.ralvetix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val KEY_H: Dp = 28.dp
private val GAP: Dp = 2.dp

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
    // The "shift+" prefix applies only on the alpha layer; other layers send c unchanged even
    // while up.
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
            // Only the label is uppercased; the tap still sends the original c.
            val s = if (up) c.uppercase() else c
            // Keyed on onKey and c, so the same tap lambda survives recomposition and is rebuilt
            // only when either changes.
            val tap = remember(onKey, c) { { onKey(c) } }
            // Equal weights split the width evenly after gaps and inset, which narrows the whole
            // row.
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
