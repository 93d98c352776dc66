/*
 * Auto-repeats a held key: it taps once on press, starts a repeating job in the given scope, and
 * cancels that job on release.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun PressGestureScope.rKeyTap(
    onTap: () -> Unit,
    scope: CoroutineScope,
    pressed: MutableState<Boolean>,
    jobState: MutableState<Job?>,
    offset: Offset,
) {
    pressed.value = true
    onTap()
    // Keeps repeating the tap while the key is held, after an initial delay.
    jobState.value = scope.launch {
        // After a 400 ms hold, repeat taps follow every 55 ms, about 18 per second.
        delay(400)
        while (true) {
            onTap()
            delay(55)
        }
    }
    tryAwaitRelease()
    jobState.value?.cancel()
    pressed.value = false
}
