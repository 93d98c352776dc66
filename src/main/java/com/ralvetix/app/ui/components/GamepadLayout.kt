/*
 * Draws a full-screen panel of on-screen keys and reports each key as a name string through onKey.
 * GamepadLayout places a DPad at the left, four round FaceBtn keys at the right and four PillBtn
 * keys along the bottom, and it also watches the whole panel for gestures that begin with three or
 * more pointers, calling onThreeFingerHold. FaceBtn and PillBtn handle presses the same way: each
 * keeps its own pressed flag, which swaps the raised shadow for an inset one while a finger is
 * down, and calls onClick only when the press ends in a release.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised

/**
 * Neomorphic gamepad-style special keys panel.
 * D-pad on left, action buttons on right, shoulder/meta buttons at bottom.
 */
@Composable
fun GamepadLayout(
    onKey: (String) -> Unit,
    onThreeFingerHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Neo.surface)
            .pointerInput(Unit) {
                // Each gesture checks only its first pointer event, and at most once.
                // onThreeFingerHold fires when that first event already lists three or more
                // changes. If the first event carries one change, fingers that join later do not
                // trigger it.
                awaitEachGesture {
                    val event = awaitPointerEvent()
                    if (event.changes.size >= 3) {
                        onThreeFingerHold()
                    }
                    // Reads events until every pointer reports not pressed, so the rest of the
                    // gesture is used up here and cannot fire the callback again.
                    while (true) {
                        val ev = awaitPointerEvent()
                        if (ev.changes.all { !it.pressed }) break
                    }
                }
            }
            .padding(horizontal = 24.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // D-Pad - left
        DPad(
            onDirection = onKey,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(200.dp),
        )

        // Action buttons - right
        Column(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The keys form a diamond: esc on top, tab and enter side by side, and bksp below.
            // Only enter is drawn with the accent colour.
            FaceBtn("esc", 64.dp, onClick = { onKey("Escape") })
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FaceBtn("tab", 64.dp, onClick = { onKey("Tab") })
                FaceBtn("enter", 64.dp, accent = true, onClick = { onKey("Return") })
            }
            FaceBtn("bksp", 64.dp, onClick = { onKey("BackSpace") })
        }

        // System - bottom center
        Row(
            modifier = Modifier.align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // L and R send "Prior" and "Next". SELECT and START send the same names as esc and
            // enter, so two keys produce each of those strings.
            PillBtn("L", 56.dp, onClick = { onKey("Prior") })
            PillBtn("SELECT", 80.dp, onClick = { onKey("Escape") })
            PillBtn("START", 80.dp, onClick = { onKey("Return") })
            PillBtn("R", 56.dp, onClick = { onKey("Next") })
        }
    }
}

/**
 * A round key whose diameter is size. The radius passed to the neo modifiers is size / 2 so the
 * shadow follows the circle; for example, 64.dp gives 32.dp.
 */
@Composable
private fun FaceBtn(
    label: String,
    size: Dp,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val light = Neo.shadowLight
    val dark = Neo.shadowDark
    // The accent key uses BitcoinOrange at 0.7 alpha. While the key is pressed, the Text below
    // raises the alpha of either colour to 1.
    val textColor = if (accent) BitcoinOrange.copy(alpha = 0.7f) else Neo.textSecondary

    val shapeMod = if (pressed.value) {
        Modifier.neoInset(light, dark, size / 2, 1.dp, 3.dp)
    } else {
        Modifier.neoRaised(light, dark, size / 2, 2.dp, 4.dp)
    }

    // shapeMod comes before clip, so CircleShape clips only the background and content, not the
    // drawing done by shapeMod.
    Box(
        modifier = Modifier
            .size(size)
            .then(shapeMod)
            .clip(CircleShape)
            .background(Neo.surfaceRaised)
            .pointerInput(Unit) {
                // tryAwaitRelease returns true on a normal release and false if the press is
                // cancelled. pressed is reset in both cases, but onClick runs only on true.
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        val released = tryAwaitRelease()
                        pressed.value = false
                        if (released) onClick()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            color = if (pressed.value) textColor.copy(alpha = 1f) else textColor,
        )
    }
}

/**
 * A key of width w with a fixed 34.dp height. The 8.dp corner radius is the same value passed to
 * the neo modifiers, so the shadow matches the clip shape.
 */
@Composable
private fun PillBtn(
    label: String,
    w: Dp,
    onClick: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val light = Neo.shadowLight
    val dark = Neo.shadowDark
    val shape = RoundedCornerShape(8.dp)

    val shapeMod = if (pressed.value) {
        Modifier.neoInset(light, dark, 8.dp, 1.dp, 2.dp)
    } else {
        Modifier.neoRaised(light, dark, 8.dp, 2.dp, 4.dp)
    }

    Box(
        modifier = Modifier
            .width(w)
            .height(34.dp)
            .then(shapeMod)
            .clip(shape)
            .background(Neo.surfaceRaised)
            .pointerInput(Unit) {
                // Uses the same press logic as FaceBtn, but the label colour stays Neo.textMuted
                // while pressed; only the shadow changes.
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        val released = tryAwaitRelease()
                        pressed.value = false
                        if (released) onClick()
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp,
            color = Neo.textMuted,
        )
    }
}
