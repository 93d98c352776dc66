/*
 * Press handler for a key that marks it pressed and fires onTap once on touch-down.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class NKeyPressGesture(
  private val onTap: () -> Unit,
  private val pressed: MutableState<Boolean>,
) {
  suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
    pressed.value = true
    onTap()
    // Returns on release or gesture cancellation, so the flag is reset in both cases.
    scope.tryAwaitRelease()
    pressed.value = false
  }
}
