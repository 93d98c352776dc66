/*
 * Raises the pressed flag and invokes onClick immediately on touch-down, before release.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.styleBtnPressGesture(onClick: () -> Unit, pressedState: MutableState<Boolean>) {
    pressedState.value = true
    onClick()
    // Whether the press ends in release or cancellation, execution continues and resets pressed.
    tryAwaitRelease()
    pressedState.value = false
}
