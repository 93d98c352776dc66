/*
 * Cancels the stored repeat job, if there is one, when the effect is disposed.
 */
package com.ralvetix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class RKeyDisposableEffect(
    private val jobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        jobState.value?.cancel()
    }
}
