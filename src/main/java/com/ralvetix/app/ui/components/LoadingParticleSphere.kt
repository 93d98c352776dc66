/*
 * Draws 144 white dots that start scattered around the center and blend onto their places on a
 * spinning sphere as a gather value rises from 0 to 1, with a badge drawn on top in the middle. A
 * LaunchedEffect drives the gather value once, either instantly or after a pause, while an
 * infinite transition supplies a spin angle that both the sphere and the scattered positions read
 * on every frame.
 */
package com.ralvetix.app.ui.components

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Drifting particles gather into a rotating Fibonacci sphere (pure white dots,
 * size and alpha shaded by depth) around the title badge. When animations are
 * off, the sphere appears already gathered and does not spin.
 */
@Composable
fun LoadingParticleSphere() {
    // Read once and remembered, so toggling the system animator setting while this is shown has no
    // effect until the composable is recreated.
    val reducedMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    val gather = remember { Animatable(0f) }
    LaunchedEffect(reducedMotion) {
        if (reducedMotion) {
            gather.snapTo(1f)
        } else {
            // Nothing is drawn during this 1.1 s pause, because the canvas skips drawing while
            // gather is still 0.
            delay(1100)
            gather.animateTo(1f, tween(2400, easing = FastOutSlowInEasing))
        }
    }
    val rotation by rememberInfiniteTransition(label = "loadingSphere").animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(14_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sphereSpin",
    )

    Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val t = gather.value
            if (t <= 0f) return@Canvas
            // Keep the whole sphere inside the ring.
            val radius = minOf(size.width, size.height) * 0.43f
            val c = center
            val n = 144
            for (i in 0 until n) {
                // Heights step evenly from just below 1 to just above -1; for n = 144 and i = 0, y
                // ≈ 0.993, so that row's ring radius is only about 0.118.
                val y = 1f - 2f * (i + 0.5f) / n
                val ring = sqrt(1f - y * y)
                // Golden-angle step spreads the points evenly over the sphere.
                val theta = i * 2.399963f + if (reducedMotion) 0f else rotation
                val depth = sin(theta) * ring // -1 back … +1 front
                val sx = cos(theta) * ring * radius
                val sy = y * radius * 0.92f
                // Loose position: this particle's own scattered point.
                val ang = theta * 1.7f + rotation * 1.4f
                // The factor i * 37 % 31 varies each dot's scatter distance between 1.5 and about
                // 2.13 radii; for i = 1, 37 % 31 = 6, giving about 1.63 radii.
                val spread = radius * (1.5f + ((i * 37 % 31) / 31f) * 0.65f)
                val lx = cos(ang) * spread
                val ly = sin(ang) * spread * 0.8f
                // Linear blend: at t = 0.5 each dot sits halfway between its scattered point and
                // its sphere point.
                val px = lx * (1f - t) + sx * t
                val py = ly * (1f - t) + sy * t
                // Maps depth -1..1 to 0.45..1, so back dots draw dimmer and smaller, from about
                // 1.02 dp to 1.35 dp in radius.
                val shade = (0.45f + 0.55f * (depth + 1f) / 2f)
                drawCircle(
                    color = Color.White.copy(alpha = (t * shade * 0.9f).coerceIn(0f, 1f)),
                    radius = (0.75f + 0.6f * shade) * density,
                    center = c + Offset(px, py),
                )
            }
        }
        // Title logo in the middle of the sphere.
        ArchipelagoBadge(Modifier.size(112.dp), null)
    }
}
