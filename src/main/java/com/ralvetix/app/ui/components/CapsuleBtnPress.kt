/*
 * Sets the capsule button's pressed flag and fires onClick as soon as the touch lands. It clears
 * the flag only after the pointer lifts or the gesture is cancelled.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.capsuleBtnPress(
    onClick: () -> Unit,
    pressed: MutableState<Boolean>,
) {
    pressed.value = true
    onClick()
    tryAwaitRelease()
    pressed.value = false
}
