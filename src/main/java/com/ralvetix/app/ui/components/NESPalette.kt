package com.ralvetix.app.ui.components

import androidx.compose.ui.graphics.Color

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
