package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.changedToUp

// Calls onHold once per gesture after at least three pointers have stayed down for more than 500 ms.
internal suspend fun AwaitPointerEventScope.threeFingerHold(onHold: () -> Unit) {
    awaitFirstDown(requireUnconsumed = false)
    var threeStart = 0L
    var fired = false
    lateinit var event: PointerEvent
    while (true) {
        // A still hold sends no events, so while three pointers are timed the wait ends at the 500 ms mark.
        event = if (threeStart == 0L || fired) awaitPointerEvent()
            else withTimeoutOrNull(501 - (System.currentTimeMillis() - threeStart)) { awaitPointerEvent() } ?: event
        // Pointers lifting in this event no longer count toward three.
        val pressed = event.changes.filter { !it.changedToUp() }
        if (pressed.size >= 3) {
            if (threeStart == 0L) threeStart = System.currentTimeMillis()
            if (!fired && threeStart > 0 && System.currentTimeMillis() - threeStart > 500) {
                fired = true
                onHold()
            }
        } else {
            // Any drop below three pointers restarts the 500 ms wait.
            threeStart = 0L
        }
        if (event.changes.none { it.pressed }) break
    }
}
