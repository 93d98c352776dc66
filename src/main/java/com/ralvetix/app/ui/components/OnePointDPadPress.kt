/*
 * Maps a press on the D-pad to Up, Down, Left or Right from its offset from the pad's center. It
 * sends that direction once and then launches repeatDirection to keep sending it until the pointer
 * is released. activeDir holds the direction while the press lasts, and job holds the repeat
 * coroutine so that a later press or disposal can cancel it.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun PressGestureScope.onePointDPadPress(
    pointerScope: PointerInputScope,
    offset: Offset,
    onDir: (String) -> Unit,
    scope: CoroutineScope,
    activeDir: MutableState<String?>,
    job: MutableState<Job?>,
) {
    val cx = pointerScope.size.width / 2f
    val cy = pointerScope.size.height / 2f
    val dx = offset.x - cx
    val dy = offset.y - cy
    // Central dead zone: a press inside it gives no direction.
    val dead = cx * 0.24f
    if (abs(dx) < dead && abs(dy) < dead) {
        tryAwaitRelease()
        return
    }
    // The larger axis wins. On a tie the vertical branch runs, so dx 30, dy -30 gives Up.
    val dir =
        if (abs(dx) > abs(dy)) {
            if (dx > 0) "Right" else "Left"
        } else {
            if (dy > 0) "Down" else "Up"
        }
    activeDir.value = dir
    onDir(dir)
    // Cancels any job left over from an earlier press, so only one direction repeats at a time.
    job.value?.cancel()
    job.value =
        scope.launch {
            repeatDirection(onDir, dir)
        }
    tryAwaitRelease()
    job.value?.cancel()
    activeDir.value = null
}
