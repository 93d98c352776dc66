package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.bitcoinOrange
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised

private val KEY_H = 0.dp
/**
 * One radius shared by the neo modifiers and clip keeps their corners aligned.
 */
private val KEY_R = 0.dp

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
    val tc = if (active) bitcoinOrange.copy(alpha = 0.8f) else Neo.textSecondary

    // The neo modifiers come before clip, so their drawing is not cut to the rounded shape;
    // background comes after clip and fills only that shape.
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(if (pressed) Modifier.neoInset(l, d, KEY_R) else Modifier.neoRaised(l, d, KEY_R))
            .clip(RoundedCornerShape(KEY_R))
            .background(bg)
            .pointerInput(label) {
                // The inset look holds while the finger is down; onTap runs only after
                // tryAwaitRelease returns, not on touch down.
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
