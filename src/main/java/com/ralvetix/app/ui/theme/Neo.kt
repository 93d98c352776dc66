package com.ralvetix.app.ui.theme

import android.graphics.BlurMaskFilter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Neumorphic (soft UI) colours: controls share the surface colour and stand out only by a light
 * shade on their top-left and a dark shade on their bottom-right.
 */
object Neo {
    val surface = SurfaceCard
    val surfaceRaised = SurfaceCardHover
    val shadowLight = SurfaceElevated
    val shadowDark = SurfaceBlack
    val border = BorderDefault
    val textPrimary = TextPrimary
    val textSecondary = TextSecondary
    val textMuted = TextMuted
}

/**
 * Raised look: the light shade is cast up-left and the dark shade down-right of the rounded
 * outline. Drawn behind, so put it before clip/background.
 */
fun Modifier.neoRaised(
    lightShade: Color,
    darkShade: Color,
    cornerRadius: Dp,
    elevation: Dp = 2.dp,
    shadowRadius: Dp = 4.dp,
): Modifier = drawBehind {
    val r = cornerRadius.toPx()
    val off = elevation.toPx()
    shades(lightShade, darkShade, shadowRadius.toPx(), off) { paint, d ->
        drawRoundRect(d, d, size.width + d, size.height + d, r, r, paint)
    }
}

/**
 * Pressed-in look: inside the rounded outline the dark shade lines the top-left edges and the
 * light shade the bottom-right ones. Drawn over the content, so put it before clip/background.
 */
fun Modifier.neoInset(
    lightShade: Color,
    darkShade: Color,
    cornerRadius: Dp,
    blurRadius: Dp = 1.dp,
    offset: Dp = 2.dp,
): Modifier = drawWithContent {
    drawContent()
    val r = cornerRadius.toPx()
    val off = offset.toPx()
    val outline = Path().apply { addRoundRect(RoundRect(size.toRect(), CornerRadius(r))) }
    clipPath(outline) {
        // A stroke along the outline moved by +off leaves a band inside the top-left edges only.
        shades(lightShade, darkShade, blurRadius.toPx(), off, stroke = off * 2) { paint, d ->
            drawRoundRect(d, d, size.width + d, size.height + d, r, r, paint)
        }
    }
}

/** Draws [draw] once in [light] moved up-left by off and once in [dark] moved down-right. */
private fun DrawScope.shades(
    light: Color,
    dark: Color,
    blur: Float,
    off: Float,
    stroke: Float = 0f,
    draw: android.graphics.Canvas.(android.graphics.Paint, Float) -> Unit,
) = drawIntoCanvas { canvas ->
    val paint = Paint().asFrameworkPaint().apply {
        isAntiAlias = true
        if (stroke > 0f) {
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = stroke
        }
        if (blur > 0f) maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
    }
    paint.color = light.toArgb()
    canvas.nativeCanvas.draw(paint, -off)
    paint.color = dark.toArgb()
    canvas.nativeCanvas.draw(paint, off)
}
