/*
 * Taps once as the press starts and shows the key as pressed until it is released or cancelled.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.sKeyTap(
    onTap: () -> Unit,
    pressed: MutableState<Boolean>,
    offset: Offset,
) {
    pressed.value = true
    onTap()
    tryAwaitRelease()
    pressed.value = false
}
