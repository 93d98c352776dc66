package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised

/** Tap target / raised button height — the same for every key. */
private val KEY_H = 44.dp
/**
 * One corner radius is shared by the shadow and the clip so their outlines match.
 */
private val KEY_R = 11.dp

/** One neumorphic key. Passive — no hold/repeat behaviour. */
@Composable
private fun CKey(label: String, modifier: Modifier = Modifier, fontSize: Int = 19, onTap: () -> Unit) {
    var pressed by remember { mutableStateOf(false) }
    val c = Neo.surfaceRaised
    val l = Neo.shadowLight
    val d = Neo.shadowDark
    val tc = Neo.textPrimary
    // The shadow modifier comes before clip, so the raised or inset shadow draws outside the
    // rounded clip instead of being cut off.
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(
                if (pressed) Modifier.neoInset(l, d, KEY_R) else Modifier.neoRaised(l, d, KEY_R)
            )
            .clip(RoundedCornerShape(KEY_R))
            .background(c)
            .pointerInput(label) {
                // pressed is cleared once the pointer lifts and before onTap runs. The detector is
                // keyed on label, so it restarts only when the label changes.
                detectTapGestures(onPress = {
                    pressed = true
                    tryAwaitRelease()
                    pressed = false
                    onTap()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // Text is brighter while pressed (alpha 0.9 against 0.7).
        Text(
            text = label,
            color = tc.copy(alpha = if (pressed) 0.9f else 0.7f),
            fontSize = fontSize.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
