/*
 * Marks the button pressed and runs onClick at touch-down rather than at lift.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.settingsBtnPressGesture(onClick: () -> Unit, pressedState: MutableState<Boolean>) {
    pressedState.value = true
    onClick()
    // Both a normal lift and a cancelled gesture resume here and clear the flag.
    tryAwaitRelease()
    pressedState.value = false
}
