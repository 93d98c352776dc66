/*
 * Sets the pressed flag and calls onClick as soon as the pointer touches down.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.roundBtnPressGesture(onClick: () -> Unit, pressedState: MutableState<Boolean>) {
    pressedState.value = true
    onClick()
    // Resumes on both release and cancellation, so pressed returns to false either way.
    tryAwaitRelease()
    pressedState.value = false
}
