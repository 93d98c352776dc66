/*
 * Press handler for an auto-repeating key. It fires onTap on touch-down, then launches a repeat
 * loop in the outer scope. It stores the loop's Job in shared state so it can also be cancelled
 * from outside.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NRepKeyPressGesture(
  private val onTap: () -> Unit,
  private val coroutineScope: CoroutineScope,
  private val pressed: MutableState<Boolean>,
  private val job: MutableState<Job?>,
) {
  suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
    pressed.value = true
    onTap()
    // Auto-repeat while held: initial delay, then repeat at a fixed interval.
    job.value =
      coroutineScope.launch {
        // With these delays, a key held for one second taps at 0, 400, 455 and onward to 950 ms,
        // twelve taps in all.
        delay(400)
        while (true) {
          onTap()
          delay(55)
        }
      }
    scope.tryAwaitRelease()
    // A release before 400 ms cancels the loop before any repeat fires.
    job.value?.cancel()
    pressed.value = false
  }
}
