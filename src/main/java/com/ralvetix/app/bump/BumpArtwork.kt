/*
 * Runs a staged bump-exchange animation. Several Animatables are advanced by effects keyed on
 * exchanged, verified and failed, and a Canvas reads them every frame to place particles around a
 * central badge. Stages are chained by waiting on values: entrance then shell run first, merge
 * waits for shell to reach about 1, and the success and scatter stages wait for merge. Exit
 * progress goes out through onExitProgress, onFinished fires once scatter completes, and sounds
 * are stopped when the composable leaves.
 */
package com.ralvetix.app.bump

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.res.ResourcesCompat
import com.ralvetix.app.R
import com.ralvetix.app.ui.components.drawArchipelagoBadge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Clamps first, so callers can pass raw ratios outside 0..1. For example, a ratio of 3 eases as 1,
 * and -0.5 eases as 0.
 */
private fun eased(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return FastOutSlowInEasing.transform(x)
}

@Composable
fun BumpArtwork(
    exchanged: Boolean,
    verified: Boolean,
    failed: Boolean,
    reducedMotion: Boolean,
    onFinished: () -> Unit,
    onExitProgress: (Float) -> Unit,
    sounds: BumpSounds,
) {
    val entrance = remember { Animatable(0f) }
    val shell = remember { Animatable(0f) }
    val merge = remember { Animatable(0f) }
    val success = remember { Animatable(0f) }
    val scatter = remember { Animatable(0f) }
    val idleClock = remember { Animatable(0f) }
    // rememberUpdatedState lets the long-running effects below call the latest callbacks without
    // restarting.
    val onFinishedState = rememberUpdatedState(onFinished)
    val onExitProgressState = rememberUpdatedState(onExitProgress)
    DisposableEffect(sounds) { onDispose(sounds::stop) }
    // Runs once per composition. With reducedMotion the tweens take zero time, but the 160 ms
    // pause still applies.
    LaunchedEffect(Unit) {
        onExitProgressState.value(0f)
        sounds.awaitReady()
        sounds.entrance()
        entrance.animateTo(1f, tween(if (reducedMotion) 0 else 420, easing = FastOutSlowInEasing))
        delay(160)
        shell.animateTo(1f, tween(if (reducedMotion) 0 else 950, easing = FastOutSlowInEasing))
    }
    val context = LocalContext.current
    // Stays null until the font loads off the main thread, and the Canvas skips projecting and
    // drawing particles until then. requireNotNull throws if the font resolves to null.
    val particles by produceState<BumpParticles?>(null) {
        value = withContext(Dispatchers.Default) {
            BumpParticles(requireNotNull(ResourcesCompat.getFont(context, R.font.montserrat_extrabold)))
        }
    }
    // Loops forever, adding 12 every 12 s. The clock is never reset, so phase keeps growing. A
    // change to failed cancels the loop, and failed = true keeps it from restarting.
    LaunchedEffect(failed) {
        if (reducedMotion || failed) return@LaunchedEffect
        while (true) {
            idleClock.animateTo(
                idleClock.value + 12f,
                tween(12_000, easing = LinearEasing),
            )
        }
    }
    LaunchedEffect(exchanged) {
        if (exchanged) {
            // Uses a 0.999 threshold rather than exact equality on the float.
            snapshotFlow { shell.value }.first { it >= 0.999f }
            sounds.wave()
            merge.animateTo(1f, tween(if (reducedMotion) 0 else 4_200, easing = LinearEasing))
        }
    }
    LaunchedEffect(verified) {
        if (verified) {
            snapshotFlow { merge.value }.first { it >= 0.999f }
            // Success stops at 0.85, not 1.
            success.animateTo(0.85f, tween(if (reducedMotion) 0 else 2_600, easing = LinearEasing))
            // Maps scatter 0.4..1 onto exit progress 0..1. For example, scatter 0.7 gives (0.3 /
            // 0.6) = 0.5, and anything below 0.4 reports 0.
            scatter.animateTo(
                1f,
                tween(if (reducedMotion) 250 else 1_100, easing = LinearEasing),
            ) { onExitProgressState.value(((value - 0.4f) / 0.6f).coerceIn(0f, 1f)) }
            onFinishedState.value()
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        val center = Offset(size.width * 0.5f, size.height * 0.5f)
        // Uses the smaller of 21.5% of the width and 13% of the height, so the badge fits either
        // orientation.
        val radius = min(size.width * 0.215f, size.height * 0.13f)
        val mergeProgress = merge.value
        val convergeProgress = success.value
        val phase = idleClock.value
        particles?.project(
            size.width,
            size.height,
            radius,
            phase,
            mergeProgress,
            convergeProgress,
            exchanged,
            density,
            reducedMotion,
            shell.value,
            scatter.value,
        )
        val canvas = drawContext.canvas.nativeCanvas
        // Particles are drawn with false here and with true after the badges, so the two calls
        // bracket the badge drawing.
        particles?.draw(canvas, false)
        // Fades over the first quarter of success. For example, convergeProgress 0.125 gives 1 -
        // eased(0.5).
        val exitAlpha = 1f - eased(convergeProgress / 0.25f)
        val touching = eased((mergeProgress - 0.6f) / 0.4f)
        // The pulse is 0 when touching is 0 or 1 and peaks at 1 when touching is 0.5, that is,
        // midway through the last 40% of merge.
        val pulse = sin(touching * PI).toFloat()
        if (exchanged && mergeProgress < 1f && !reducedMotion) {
            // The fall starts once merge passes 0.12. For example, merge 0.56 gives (0.44 / 0.88)
            // = 0.5.
            val wakeProgress = ((mergeProgress - 0.12f) / 0.88f).coerceIn(0f, 1f)
            // Smootherstep so the incoming badge eases in and out of its fall
            val smooth = wakeProgress * wakeProgress * wakeProgress *
                (wakeProgress * (wakeProgress * 6f - 15f) + 10f)
            // The y value moves from two radii above the top edge down to the center.
            val wakeCenter = Offset(center.x, -radius * 2f + (center.y + radius * 2f) * smooth)
            val wakeRadius = radius * (0.86f + 0.14f * smooth) * (1f - touching)
            // Skips drawing once the shrinking wake badge is under 4 dp.
            if (wakeRadius > density * 4f) {
                drawArchipelagoBadge(
                    wakeCenter,
                    wakeRadius,
                    phase + 2.5f,
                    exitAlpha * (1f - touching * touching),
                    reduced = false,
                )
            }
        }
        withTransform({
            // At peak pulse the badge is 2.5% narrower and 7.5% taller around the center.
            scale(1f - pulse * 0.025f, 1f + 0.075f * pulse, center)
        }) {
            drawArchipelagoBadge(
                center,
                radius * (0.78f + 0.22f * entrance.value) * (1f + pulse * 0.025f),
                phase + 2.5f,
                exitAlpha * entrance.value,
                reducedMotion,
            )
        }
        particles?.draw(canvas, true)
    }
}
