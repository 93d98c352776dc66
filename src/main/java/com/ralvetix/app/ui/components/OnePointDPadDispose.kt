/*
 * Ends the D-pad's auto-repeat when its disposable effect leaves composition, by cancelling
 * whatever job jobState holds at that moment. If no job is held, the call does nothing.
 */
package com.ralvetix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class OnePointDPadDispose(
    private val jobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        jobState.value?.cancel()
    }
}
