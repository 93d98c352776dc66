/*
 * Sets the pressed flag and fires one tap at press time, then clears the flag when the press ends.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.cKeyTap(
    onTap: () -> Unit,
    pressed: MutableState<Boolean>,
    offset: Offset,
) {
    pressed.value = true
    onTap()
    tryAwaitRelease()
    pressed.value = false
}
