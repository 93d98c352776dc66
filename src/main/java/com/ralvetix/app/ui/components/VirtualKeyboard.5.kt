package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.bitcoinOrange
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised

// A single keyboard key: raised while idle, inset while pressed.
@Composable
private fun AKey(
    label: String,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val sl = Neo.shadowLight(); val sd = Neo.shadowDark()
    val isPressed = pressed.value
    // The shadow modifier comes before clip so the shadow is drawn outside the clipped bounds.
    // Clip comes before background so the fill takes the rounded shape.
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(
                if (isPressed) Modifier.neoInset(sl, sd, KEY_R) else Modifier.neoRaised(sl, sd, KEY_R)
            )
            .clip(RoundedCornerShape(KEY_R))
            .background(Neo.surfaceRaised())
            .pointerInput(Unit) {
                // Show the pressed state for the whole touch and clear it on release or cancel.
                // tryAwaitRelease returns false when the gesture is cancelled, so onTap fires only
                // on a real release.
                detectTapGestures(onPress = {
                    pressed.value = true
                    val released = tryAwaitRelease()
                    pressed.value = false
                    if (released) onTap()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = bitcoinOrange.copy(alpha = 0.7f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
