/*
 * Flags the press and fires onToggle at touch-down, not on release.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.playerPillPressGesture(onToggle: () -> Unit, pressedState: MutableState<Boolean>) {
    pressedState.value = true
    onToggle()
    // A release or a cancel both resume here, so the flag always clears.
    tryAwaitRelease()
    pressedState.value = false
}
