/*
 * Compose building blocks for an NES-style controller skin: a rounded inlay well, a one-touch
 * d-pad drawn on a canvas, glassy round buttons, rubber capsules, a player pill and small icon
 * buttons. Every colour comes from the NESPalette passed in, except the glass button's tint and a
 * few fixed black and white overlays. Each pressable control keeps a remembered pressed flag that
 * drives its drawing, such as a smaller shadow, a stronger tint or a swapped background. Each also
 * reads its callback through rememberUpdatedState, because its pointerInput(Unit) detector is
 * never restarted and would otherwise keep calling the first lambda. The d-pad shares its
 * held-direction and repeat-job holders between the press handler, the drawing code and a dispose
 * effect.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job

// The pieces both NES controllers (NESPortraitController, NESController) are built from. Each
// control hands its press to the gesture written for it, which fires the click on touch-down.

/** Calls [onMenu] when three or more fingers rest on this element for over 500 ms. */
fun Modifier.threeFingerHold(onMenu: () -> Unit): Modifier = pointerInput(onMenu) {
    // awaitEachGesture runs the block once per gesture and starts again after every pointer lifts.
    // Keying pointerInput on onMenu restarts the detector when a different lambda is passed.
    awaitEachGesture { threeFingerHold(onMenu) }
}

/** Recessed, fully rounded well in the palette's inlay colours that holds a group of controls. */
@Composable
fun Inlay(pal: NESPalette, modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    // A 50 percent corner radius gives stadium ends, and a full circle when the box is square.
    val shape = RoundedCornerShape(percent = 50)
    // Clipping comes before the background so the fill follows the rounded shape, and the border
    // is drawn on that same shape.
    Box(
        modifier.clip(shape).background(pal.inlayBg).border(1.dp, pal.inlayBorder, shape),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * Cross-shaped d-pad read from one touch point: the direction comes from where the finger lands
 * relative to the centre, is sent through [onKey] ("Up", "Down", "Left", "Right") and repeats
 * while held.
 */
@Composable
fun OnePointDPad(pal: NESPalette, size: Dp, onKey: (String) -> Unit) {
    // The pointerInput(Unit) block below is created once, so it reads onKey through this state to
    // reach the newest callback.
    val key by rememberUpdatedState(onKey)
    val scope = rememberCoroutineScope()
    // The held direction, or null when nothing is held. drawBehind reads it, so each change
    // redraws the lit arm.
    val activeDir = remember { mutableStateOf<String?>(null) }
    // Holds the repeat coroutine so the press handler and the dispose effect work on the same job.
    val job = remember { mutableStateOf<Job?>(null) }
    // Keyed on Unit, so it is set up once. The DisposableEffectResult built from the job holder
    // runs when the d-pad leaves the composition.
    DisposableEffect(Unit) { OnePointDPadDispose(job) }
    Box(
        Modifier.size(size)
            .semantics { contentDescription = "D-pad" }
            .pointerInput(Unit) {
                // Captured so the press handler receives the pointer scope as well as the
                // PressGestureScope and the press offset.
                val pointerScope = this
                detectTapGestures(onPress = { offset ->
                    onePointDPadPress(pointerScope, offset, { key(it) }, scope, activeDir, job)
                })
            }
            .drawBehind {
                // Modifier.size makes the box square, so one third of the width suits both axes of
                // a 3×3 grid. For a 90 px box, arm = 30.
                val arm = this.size.width / 3f
                // The corner radius is 15 percent of an arm, which is 4.5 px for a 90 px box.
                val r = CornerRadius(arm * 0.15f)
                // The vertical bar spans the middle column from top to bottom, x 30–60 px in the
                // 90 px example.
                drawRoundRect(pal.dpad, Offset(arm, 0f), Size(arm, this.size.height), r)
                // The horizontal bar spans the middle row across the full width, y 30–60 px.
                drawRoundRect(pal.dpad, Offset(0f, arm), Size(this.size.width, arm), r)
                // The held arm lights up.
                val lit = when (activeDir.value) {
                    "Up" -> Offset(arm, 0f)
                    "Down" -> Offset(arm, arm * 2)
                    "Left" -> Offset(0f, arm)
                    "Right" -> Offset(arm * 2, arm)
                    else -> null
                }
                // The lit cell is the arm's outer grid square drawn over the base. For example,
                // "Down" paints (30, 60)–(60, 90) in a 90 px box.
                if (lit != null) drawRoundRect(pal.dpadHi, lit, Size(arm, arm), r)
                // A dark dimple sits at the canvas centre with a radius of 0.3 arm, 9 px in the
                // example.
                drawCircle(Color.Black.copy(alpha = 0.25f), radius = arm * 0.3f)
            },
    )
}

/** Round glassy action button tinted with [color]. */
@Composable
fun GlassFaceBtn(label: String, color: Color, size: Dp, onClick: () -> Unit) {
    // Needed because the pointerInput(Unit) detector below is never recreated.
    val click by rememberUpdatedState(onClick)
    // Set by the press gesture. It drops the shadow from 6 to 2 dp and lightens the gradient's
    // centre alpha from 0.9 to 0.6.
    val pressed = remember { mutableStateOf(false) }
    Box(
        Modifier.size(size)
            .shadow(if (pressed.value) 2.dp else 6.dp, CircleShape)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(color.copy(alpha = if (pressed.value) 0.6f else 0.9f), color.copy(alpha = 0.4f))
                )
            )
            .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape)
            .pointerInput(Unit) { detectTapGestures(onPress = { glassFaceBtnPress(click, pressed) }) },
        contentAlignment = Alignment.Center,
    ) {
        // The label scales with the button, so a 48 dp button gets a 17.28 sp label. Because the
        // size is in sp, it also follows the user's font scale.
        Text(label, color = Color.White, fontSize = (size.value * 0.36f).sp, fontWeight = FontWeight.Bold)
    }
}

/** SELECT/START style rubber capsule in the palette's capsule colours. */
@Composable
fun CapsuleBtn(label: String, palette: NESPalette, width: Dp, height: Dp, onClick: () -> Unit) {
    // The detector is created once, so it reaches the newest onClick through this state.
    val click by rememberUpdatedState(onClick)
    val pressed = remember { mutableStateOf(false) }
    // Stadium shape, giving rounded ends at any width and height.
    val shape = RoundedCornerShape(percent = 50)
    Box(
        Modifier.size(width, height)
            .clip(shape)
            .background(if (pressed.value) palette.capsulePress else palette.capsule)
            .border(1.dp, Color.Black.copy(alpha = 0.3f), shape)
            .pointerInput(Unit) { detectTapGestures(onPress = { capsuleBtnPress(click, pressed) }) },
        contentAlignment = Alignment.Center,
    ) {
        // Fixed 9 sp, regardless of the capsule's size.
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

/** Shows the player slot (0 → "P1"); tapping it asks the caller to switch. */
@Composable
fun PlayerPill(pal: NESPalette, playerId: Int, onClick: () -> Unit) {
    // Keeps the single pointerInput(Unit) detector calling the latest onClick.
    val click by rememberUpdatedState(onClick)
    val pressed = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(percent = 50)
    // The height is fixed at 34 dp, while the width follows the text plus 16 dp of padding on each
    // side. Padding comes last, so clip, background, border and the touch area all cover the
    // padded box.
    Box(
        Modifier.height(34.dp)
            .clip(shape)
            .background(if (pressed.value) pal.btnPress else pal.inlayBg)
            .border(1.dp, pal.inlayBorder, shape)
            .pointerInput(Unit) { detectTapGestures(onPress = { playerPillPressGesture(click, pressed) }) }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The slot is shown one-based, so playerId 1 reads "P2".
        Text("P${playerId + 1}", color = pal.label, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Gear button that opens the menu. */
@Composable
fun SettingsBtn(palette: NESPalette, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The lambda reads click at press time, so the latest onClick is used even though
    // PaletteIconBtn's detector keeps the first lambda.
    val click by rememberUpdatedState(onClick)
    PaletteIconBtn(palette, modifier, Icons.Default.Settings, "Settings") { settingsBtnPressGesture(click, it) }
}

/** Switches the controller skin. */
@Composable
fun StyleBtn(palette: NESPalette, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Same pattern as the settings button: the press lambda reads the updated click state rather
    // than a captured value.
    val click by rememberUpdatedState(onClick)
    PaletteIconBtn(palette, modifier, Icons.Default.Palette, "Controller style") { styleBtnPressGesture(click, it) }
}

/**
 * A shared 34 dp circular icon button. The caller's onPress receives this button's pressed state
 * so its own gesture can set and clear the highlight. Because the detector is keyed on Unit, the
 * onPress from the first composition is the one that stays in use.
 */
@Composable
private fun PaletteIconBtn(
    palette: NESPalette,
    modifier: Modifier,
    icon: ImageVector,
    description: String,
    onPress: suspend PressGestureScope.(MutableState<Boolean>) -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    Box(
        modifier.size(34.dp)
            .clip(CircleShape)
            .background(if (pressed.value) palette.btnPress else palette.inlayBg)
            .border(1.dp, palette.inlayBorder, CircleShape)
            .pointerInput(Unit) { detectTapGestures(onPress = { onPress(pressed) }) },
        contentAlignment = Alignment.Center,
    ) {
        // The 18 dp icon uses the muted label tint and carries the caller's description for
        // accessibility.
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp), tint = palette.labelMuted)
    }
}
