package com.ralvetix.app.ui.theme

import androidx.compose.ui.graphics.Color

/* Bitcoin-inspired palette: #F7931A core orange with pure black */
val BitcoinOrange = Color(0xFFF7931A)
val BitcoinOrangeLight = Color(0xFFFFB74D)
val BitcoinOrangeDark = Color(0xFFE07C00)

/* Surfaces, text and borders */
val SurfaceBlack = Color(0xFF000000)           // #000000 - Main background
/**
 * Surfaces step up from pure black (00, 0A, 1A, 22, 2A), so a lighter gray means a higher layer.
 */
val SurfaceDark = Color(0xFF0A0A0A)           // #0A0A0A - Alt background
val SurfaceCard = Color(0xFF1A1A1A)           // #1A1A1A - Card/Surface
val SurfaceCardHover = Color(0xFF222222)     // #222222 - Card hover
val SurfaceElevated = Color(0xFF2A2A2A)       // #2A2A2A - Elevated
val TextPrimary = Color(0xFFF5F5F5)           // #F5F5F5 - Primary text
val TextSecondary = Color(0xFFB0B0B0)         // #B0B0B0 - Secondary text
val TextMuted = Color(0xFF666666)            // #666666 - Muted text
/**
 * Same value as SurfaceElevated, so a subtle border drawn on an elevated surface does not stand
 * out.
 */
val BorderSubtle = Color(0xFF2A2A2A)         // #2A2A2A - Subtle borders
val BorderDefault = Color(0xFF3A3A3A)         // #3A3A3A - Default borders
val ErrorRed = Color(0xFFEF4444)
val SuccessGreen = Color(0xFF22C55E)
