package com.ralvetix.app.ui.theme

import androidx.compose.ui.graphics.Color

/** NES-inspired color palette, shared between Classic & Dark controller skins. */
object NES {
    // ─── Classic (old gray NES) ─────────────────────────────────────
    val ClassicBody = Color(0xFFD4D0C8)          // light gray shell
    val ClassicFace = Color(0xFF1C1C1C)          // charcoal control face
    val ClassicAccent = Color(0xFF8A8A8A)        // luma line
    val ClassicRidge = Color(0xFFBBB8B0)         // ridge border
    val ClassicButtonRed = Color(0xFFC1121C)     // red A/B buttons
    /**
     * Button press shades are darker than their resting colors.
     */
    val ClassicButtonRedPress = Color(0xFF8A0D14)
    val ClassicButtonGray = Color(0xFF5A5A5A)    // gray
    val ClassicButtonGrayPress = Color(0xFF3A3A3A)
    val ClassicDPad = Color(0xFF1A1A1A)          // dark dpad
    /**
     * The d-pad press shade is lighter than its resting color, both here and in the Dark set.
     */
    val ClassicDPadPress = Color(0xFF2A2A2A)
    val ClassicLabel = Color(0xFFC1121C)         // red label
    // Small text (START / SELECT, board labels).
    val ClassicLabelMuted = Color(0xFF6A6A6A)
    val ClassicSelect = Color(0xFF2A2A2A)        // darker tile for START/SELECT

    // Dark variant colors (black style)
    val DarkBody = Color(0xFF2A2A2E)
    val DarkFace = Color(0xFF151518)
    val DarkAccent = Color(0xFF3A3A3E)
    val DarkRidge = Color(0xFF222226)            // ridge border
    /**
     * The Dark set has one button color pair, where Classic has both red and gray.
     */
    val DarkButtonMain = Color(0xFF3A3A3E)
    val DarkButtonMainPress = Color(0xFF222226)
    val DarkDPad = Color(0xFF0E0E10)
    val DarkDPadPress = Color(0xFF1A1A1E)
    val DarkLabel = Color(0xFF5A5A60)
    val DarkLabelMuted = Color(0xFF3A3A3E)
    val DarkSelect = Color(0xFF1A1A1E)

    // Standby / config menu
    val MenuBg = Color(0xFF000000)
    val MenuPanel = Color(0xFF0B1B4A)
    val MenuBorder = Color(0xFFFFFFFF)
    val MenuText = Color(0xFFFFFFFF)
    /**
     * Same red as ClassicButtonRed and ClassicLabel.
     */
    val MenuSelected = Color(0xFFC1121C)
    val MenuMuted = Color(0xFF7A7A7A)
}
