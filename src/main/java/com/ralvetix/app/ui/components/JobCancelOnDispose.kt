/*
 * Cancels whatever coroutine Job the shared state holds when the Compose effect is disposed,
 * skipping null.
 */
package com.ralvetix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class JobCancelOnDispose(
  private val jobState: MutableState<Job?>,
) : DisposableEffectResult {
  override fun dispose() {
    jobState.value?.cancel()
  }
}
