/*
 * Fires the tap once on press and keeps the pressed flag set until release.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun PressGestureScope.aKeyTap(
    onTap: () -> Unit,
    pressed: MutableState<Boolean>,
    offset: Offset,
) {
    pressed.value = true
    onTap()
    // Returns, rather than throwing, when the gesture is cancelled.
    tryAwaitRelease()
    pressed.value = false
}
