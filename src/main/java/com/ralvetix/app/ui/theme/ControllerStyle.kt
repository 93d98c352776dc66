package com.ralvetix.app.ui.theme

/**
 * Picks between the Classic and Dark color sets in NES.
 */
enum class ControllerStyle {
    CLASSIC,   // NES gray/red style
    DARK       // Black/modern style
}
