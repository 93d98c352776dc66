/*
 * Turns raw touches on a rounded panel into move, tap-click, scroll and three-finger-hold
 * callbacks. Each gesture runs one loop from the first down until no pointer is pressed. On each
 * event, the number of fingers not lifting picks one branch. That count is also written to shared
 * state, which picks the hint text.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ralvetix.app.ui.theme.neoInset
import kotlin.math.abs

/**
 * Serves twice: as the most a tap may travel in total, and as the scroll step in accumulated
 * vertical movement.
 */
private const val TAP_THRESHOLD = 12f
private const val TAP_TIMEOUT = 250L

/**
 * 1-finger move / tap-click, 2-finger scroll, 3-finger hold.
 */
@Composable
fun Trackpad(
    onMove: (Int, Int) -> Unit,
    onClick: (button: Int) -> Unit,
    onScroll: (Int) -> Unit,
    onThreeFingerHold: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Written from the gesture coroutine and read by the hint text, so each change in finger count
    // recomposes the label.
    var fingers by remember { mutableIntStateOf(0) }

    val surface = Color(0xFF111114)
    val light = Color(0xFF2B2B31)
    val dark = Color.Black
    val muted = Color.White

    val inputBlock: suspend PointerInputScope.() -> Unit = {
        awaitEachGesture {
            // requireUnconsumed = false lets a down that other input handling already consumed
            // still start a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalDelta = Offset.Zero
            val startTime = System.currentTimeMillis()
            // Never drops during a gesture, so once a second finger lands, one-finger movement and
            // the tap are both ruled out until every finger lifts.
            var maxFingers = 1
            var holdFired = false
            // A value of 0 means three fingers are not being timed.
            var threeFingerTime: Long = 0
            var scrollAccum = 0f
            fingers = 1

            // The timeout path falls back to this last event, so after a timeout the same changes
            // are handled again and the elapsed-time check re-runs.
            lateinit var event: PointerEvent
            while (true) {
                // A still hold sends no events, so while three fingers are timed the wait ends at the 500 ms mark.
                event = if (threeFingerTime == 0L || holdFired) awaitPointerEvent()
                    else withTimeoutOrNull(501L - (System.currentTimeMillis() - threeFingerTime)) { awaitPointerEvent() } ?: event
                val changes = event.changes
                // A finger lifting in this event is left out of the count.
                val active = changes.filter { !it.changedToUp() }
                maxFingers = maxOf(maxFingers, active.size)
                fingers = active.size

                when {
                    active.size >= 3 -> {
                        // The timer starts on the first event with three or more fingers, and
                        // holdFired lets the callback run once per gesture.
                        if (threeFingerTime == 0L) threeFingerTime = System.currentTimeMillis()
                        val held = System.currentTimeMillis() - threeFingerTime
                        if (!holdFired && held > 500L) {
                            holdFired = true
                            onThreeFingerHold()
                        }
                        changes.forEach { it.consume() }
                    }
                    active.size == 2 -> {
                        // Clearing the timer means that if a third finger returns, the 500 ms
                        // count starts over.
                        threeFingerTime = 0L
                        // Example: fingers moving 10 and 6 px give 8; two such events make 16 >
                        // 12, which sends onScroll(1) and drops the remainder.
                        val avgDy = active.map { it.positionChange().y }.average().toFloat()
                        scrollAccum += avgDy
                        if (abs(scrollAccum) > TAP_THRESHOLD) {
                            onScroll(if (scrollAccum > 0) 1 else -1)
                            scrollAccum = 0f
                        }
                        changes.forEach { it.consume() }
                    }
                    active.size == 1 && maxFingers == 1 -> {
                        val d = active.first().positionChange()
                        totalDelta += d
                        // Each axis is truncated toward zero, so a change of (3.6, -0.4) sends (3,
                        // 0).
                        if (d != Offset.Zero) onMove(d.x.toInt(), d.y.toInt())
                        active.first().consume()
                    }
                }
                // The gesture ends once no pointer in the event is still pressed.
                if (changes.none { it.pressed }) {
                    fingers = 0
                    val elapsed = System.currentTimeMillis() - startTime
                    // Example: one finger, lifted after 180 ms, 5 px of total travel gives
                    // onClick(1).
                    val isTap = maxFingers == 1 && elapsed < TAP_TIMEOUT && totalDelta.getDistance() < TAP_THRESHOLD
                    if (isTap) onClick(1)
                    break
                }
            }
        }
    }

    // The block is rebuilt only when a callback changes. The new key then makes pointerInput
    // restart its coroutine with the new lambdas.
    val finalBlock = remember(onThreeFingerHold, onScroll, onMove, onClick) {
        inputBlock
    }

    Box(
        modifier = modifier
            .neoInset(
                lightShade = light,
                darkShade = dark,
                cornerRadius = 20.dp,
                blurRadius = 3.dp,
                offset = 6.dp
            )
            .clip(RoundedCornerShape(20.dp))
            .background(surface)
            .pointerInput(key1 = finalBlock, block = finalBlock),
        contentAlignment = Alignment.Center
    ) {
        // One finger or none shows an empty hint.
        val hint = if (fingers >= 3) "hold for menu" else if (fingers == 2) "scroll" else ""
        Text(hint, color = muted.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall)
    }
}
