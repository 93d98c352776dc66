package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private val KEY_H = 44.dp

private val KEY_R = 8.dp

@Composable
private fun RKey(
    label: String,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    // Switches the key between the inset and raised styles while it is pressed.
    val pressed = remember { mutableStateOf(false) }
    // The repeat runs in the composition scope, so it keeps running while onPress stays suspended
    // in tryAwaitRelease.
    val scope = rememberCoroutineScope()
    // The job is kept in state so that both release and dispose can cancel the same job.
    val repeatJob = remember { mutableStateOf<Job?>(null) }

    val light = Neo.shadowLight()
    val dark = Neo.shadowDark()

    // Stops repeating if the key leaves composition while it is held.
    DisposableEffect(Unit) { onDispose { repeatJob.value?.cancel() } }

    val shape = RoundedCornerShape(KEY_R)
    Box(
        modifier = modifier
            .height(KEY_H)
            .then(if (pressed.value) Modifier.neoInset(light, dark, KEY_R) else Modifier.neoRaised(light, dark, KEY_R))
            .clip(shape)
            .background(Neo.surfaceRaised())
            .pointerInput(Unit) {
                // Press-and-hold repeats the key's action until release
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        onTap()
                        repeatJob.value = scope.launch {
                            // The first onTap fires at once on press. Repeats start after 400 ms,
                            // then come every 50 ms, so a 1 s hold gives the first tap plus 13
                            // repeats.
                            delay(400)
                            while (isActive) {
                                onTap()
                                delay(50)
                            }
                        }
                        tryAwaitRelease()
                        repeatJob.value?.cancel()
                        repeatJob.value = null
                        pressed.value = false
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Keycap label, 17sp
        Text(
            text = label,
            color = Neo.textSecondary(),
            fontSize = 17.sp,
        )
    }
}
