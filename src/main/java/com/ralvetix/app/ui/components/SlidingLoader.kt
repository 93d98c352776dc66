/*
 * Draws a 4 dp rounded track on a Canvas. An orange segment slides back and forth across it,
 * driven by an infinite transition, and fills the whole track once done is true.
 */
package com.ralvetix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SurfaceElevated

/** Thin loading track with an orange segment sliding across it; once [done], the track fills. */
@Composable
fun SlidingLoader(modifier: Modifier = Modifier, done: Boolean = false) {
    // slide moves from 0 to 1 over 1200 ms at constant speed, then reverses, so the segment
    // travels right and back. It keeps animating even after done.
    val slide by rememberInfiniteTransition(label = "loader").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
        label = "slide",
    )
    Canvas(modifier.height(4.dp)) {
        // A radius of half the height gives fully rounded ends.
        val r = CornerRadius(size.height / 2)
        drawRoundRect(SurfaceElevated, cornerRadius = r)
        // While loading, the segment is 30 percent of the track's width.
        val w = if (done) size.width else size.width * 0.3f
        // Scaling by width minus segment keeps the segment inside the track. For a 200 px track, w
        // = 60 and x runs from 0 to 140.
        val x = if (done) 0f else (size.width - w) * slide
        drawRoundRect(BitcoinOrange, Offset(x, 0f), Size(w, size.height), r)
    }
}
