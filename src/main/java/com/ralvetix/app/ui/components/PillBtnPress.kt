/*
 * Sets the pressed flag and clicks at once on touch down, then clears the flag on release or
 * cancel.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.pillBtnPress(pressed: MutableState<Boolean>, onClick: () -> Unit) {
    pressed.value = true
    onClick()
    tryAwaitRelease()
    pressed.value = false
}
