/*
 * Calls a callback once per gesture after at least three pointers stay down together for more than
 * 500 ms. Each gesture begins at the first down, even if it is already consumed. The loop then
 * checks each pointer event until every pointer has lifted.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp

internal suspend fun PointerInputScope.watchThreeFingerHold(onThreeFingerHold: () -> Unit) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        var threeDownAt = 0L
        // This flag allows only one call per gesture, even if the hold goes on.
        var fired = false
        var event = awaitPointerEvent()
        while (true) {
            val down = event.changes.filter { !it.changedToUp() }
            if (down.size >= 3 && threeDownAt == 0L) threeDownAt = System.currentTimeMillis()
            if (down.size >= 3 && !fired && threeDownAt > 0L &&
                System.currentTimeMillis() - threeDownAt > 500L) {
                fired = true
                onThreeFingerHold()
            }
            // Falling below three resets the timer. For example, three pointers held for 400 ms,
            // then one lifted and put back, start a fresh 500 ms count.
            if (down.size < 3) threeDownAt = 0L
            if (event.changes.none { it.pressed }) break
            // A still hold sends no events, so while three pointers are timed the wait ends at the 500 ms mark.
            event = if (threeDownAt == 0L || fired) awaitPointerEvent()
                else withTimeoutOrNull(501L - (System.currentTimeMillis() - threeDownAt)) { awaitPointerEvent() } ?: event
        }
    }
}
