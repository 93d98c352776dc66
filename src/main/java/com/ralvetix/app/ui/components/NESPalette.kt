package com.ralvetix.app.ui.components

import androidx.compose.ui.graphics.Color
import com.ralvetix.app.ui.theme.ControllerStyle
import com.ralvetix.app.ui.theme.NES

/** Colors for the NES-style gamepad. */
data class NESPalette(
    val body: Color,        // controller shell base
    val face: Color,        // recessed button-face fill
    val ridge: Color,       // face ridge stroke
    val label: Color,       // face glyph color
    val labelMuted: Color,  // START/SELECT label
    val dpad: Color,        // physical D-pad fill
    val dpadHi: Color,      // physical D-pad top highlight
    val btn: Color,         // physical action-button fill
    val btnPress: Color,    // physical action-button fill while pressed
    val capsule: Color,     // START/SELECT capsule fill
    val capsulePress: Color,// START/SELECT capsule fill while pressed
    val inlayBg: Color,     // branding inlay fill
    val inlayBorder: Color, // branding inlay border
)

/** The old gray NES: light shell, charcoal face, red action buttons. */
val ClassicPalette = NESPalette(
    body = NES.ClassicBody, face = NES.ClassicFace, ridge = NES.ClassicRidge,
    label = NES.ClassicLabel, labelMuted = NES.ClassicLabelMuted,
    dpad = NES.ClassicDPad, dpadHi = NES.ClassicDPadPress,
    btn = NES.ClassicButtonRed, btnPress = NES.ClassicButtonRedPress,
    capsule = NES.ClassicButtonGray, capsulePress = NES.ClassicButtonGrayPress,
    inlayBg = NES.ClassicSelect, inlayBorder = NES.ClassicAccent,
)

private val DarkPalette = NESPalette(
    body = NES.DarkBody, face = NES.DarkFace, ridge = NES.DarkRidge,
    label = NES.DarkLabel, labelMuted = NES.DarkLabelMuted,
    dpad = NES.DarkDPad, dpadHi = NES.DarkDPadPress,
    btn = NES.DarkButtonMain, btnPress = NES.DarkButtonMainPress,
    capsule = NES.DarkButtonMain, capsulePress = NES.DarkButtonMainPress,
    inlayBg = NES.DarkSelect, inlayBorder = NES.DarkAccent,
)

fun paletteFor(style: ControllerStyle): NESPalette = when (style) {
    ControllerStyle.CLASSIC -> ClassicPalette
    ControllerStyle.DARK -> DarkPalette
}
