/*
 * Draws a round badge: a gradient rim, a black face with a faint outline, and a grid of white
 * squares that fade in one after another. The composable advances a seconds-based time value only
 * while the lifecycle is at least STARTED, and redraws from it each frame. When system animators
 * are disabled, the loop never starts and every square is drawn fully opaque.
 */
package com.ralvetix.app.ui.components

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Archipelago logo badge: a gradient rim around a black face carrying the logo
 * squares, which fade in one after another while animations are enabled.
 */
@Composable
fun ArchipelagoBadge(
    modifier: Modifier = Modifier,
    contentDescription: String? = "Archipelago",
    rimWidthDp: Float = 3f
) {
    // Time is in seconds. Starting at 2.5 puts every square past its fade: index 19 gives (2500 -
    // 1900) / 450 ≈ 1.33, which is clamped to 1.
    val time = remember { Animatable(2.5f) }
    val reduced = !ValueAnimator.areAnimatorsEnabled()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle, reduced) {
        if (!reduced) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each pass adds 12 seconds over 12000 ms, so time keeps pace with the clock.
                // repeatOnLifecycle cancels the loop below STARTED, and it resumes from the value
                // it reached.
                while (true) time.animateTo(
                    targetValue = time.value + 12f,
                    animationSpec = tween(durationMillis = 12000, easing = LinearEasing)
                )
            }
        }
    }
    // Semantics get a description only when one is given, so passing null leaves the badge
    // unlabelled.
    Canvas(modifier.semantics { contentDescription?.let { this.contentDescription = it } }) {
        drawArchipelagoBadge(
            c = center,
            r = size.minDimension / 2,
            time = time.value,
            alpha = 1f,
            reduced = reduced,
            rimWidthDp = rimWidthDp
        )
    }
}

internal fun DrawScope.drawArchipelagoBadge(
    c: Offset,
    r: Float,
    time: Float,
    alpha: Float,
    reduced: Boolean,
    rimWidthDp: Float = 3f
) {
    // Fully transparent calls skip all drawing.
    if (alpha <= 0f) return

    drawCircle(
        brush = Brush.linearGradient(
            colors = listOf(Color.White.copy(alpha = 0.6f), Color.Black.copy(alpha = 0.8f)),
            start = c - Offset(r, r),
            end = c + Offset(r, r)
        ),
        radius = r,
        center = c,
        alpha = alpha
    )
    // The clamp keeps the face radius from going negative when the rim is wider than the badge's
    // radius.
    val face = (r - dpPx(rimWidthDp)).coerceAtLeast(0f)
    drawCircle(color = Color.Black.copy(alpha = alpha), radius = face, center = c)
    drawCircle(
        color = Color.White.copy(alpha = alpha * 0.12f),
        radius = face,
        center = c,
        style = Stroke(dpPx(0.65f))
    )

    // Logo coordinates are in a 1024-unit space centred on 512.
    val scale = (2f * face) / 1024f
    logoSquares.forEachIndexed { index, (left, top) ->
        val p = (((time * 1000f) - index * 100f).coerceAtLeast(0f) % 3000f) / 450f
        val squareOpacity = if (reduced) 1f else badgeEase.transform(p.coerceIn(0f, 1f))
        drawRect(
            color = Color.White.copy(alpha = alpha * squareOpacity),
            topLeft = c + Offset((left - 512f) * scale, (top - 512f) * scale),
            size = Size(72f * scale, 72f * scale)
        )
    }
}

/**
 * Converts dp to pixels using the DrawScope density.
 */
private fun DrawScope.dpPx(value: Float): Float = density * value

/**
 * Starts at full speed and slows into the end.
 */
private val badgeEase = CubicBezierEasing(0f, 0f, 0.58f, 1f)

private val logoSquares = arrayOf(
    357.614f to 318f, 436.152f to 318f, 515.766f to 318f, 595.379f to 318f,
    595.379f to 396.46f, 673.917f to 396.46f,
    278f to 475.994f, 357.614f to 475.994f, 436.152f to 475.994f,
    515.766f to 475.994f, 595.379f to 475.994f, 673.917f to 475.994f,
    278f to 555.529f, 357.614f to 555.529f, 595.379f to 555.529f,
    673.917f to 555.529f, 357.614f to 633.989f, 436.152f to 633.989f,
    515.766f to 633.989f, 595.379f to 633.989f
)
