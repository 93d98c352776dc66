/*
 * Shows a full-screen welcome with a background image, a dimming gradient, a fading logo and
 * welcome text with action buttons that slide in. IntroScreen starts its animations from a single
 * launch effect. It uses GlassButton for each action, so both buttons share the same press
 * feedback. PixelArtLogo draws a fixed set of white rectangles scaled to the width of the canvas.
 * The only inputs are the callbacks; all animation state is local and remembered.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.R
import com.ralvetix.app.ui.components.ArchipelagoBadge
import com.ralvetix.app.ui.theme.SurfaceBlack

/** Splash + welcome screen over the key art. */
@Composable
fun IntroScreen(
    onContinue: () -> Unit,
    onMeshParty: (() -> Unit)? = null,
) {
    // The context is read during composition because CompanionBackgrounds.next needs it inside the
    // remember block below.
    val context = LocalContext.current
    // Inside remember, next is called only when the screen enters composition, so recompositions
    // keep the same image until the screen leaves and returns.
    val backgroundRes = remember { CompanionBackgrounds.next(context) }
    // Starts fully transparent so the logo is invisible on the first frame and then fades in.
    val logoAlpha = remember { Animatable(0f) }
    // Starts false so AnimatedVisibility has a hidden-to-visible change to animate; starting true
    // would show the text with no entrance.
    var contentVisible by remember { mutableStateOf(false) }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Set before animateTo because animateTo suspends until the fade ends; the text entrance
        // then runs at the same time as the 450 ms logo fade instead of after it.
        contentVisible = true
        logoAlpha.animateTo(1f, tween(durationMillis = 450))
    }

    // The black fill shows behind the image and wherever the cropped image does not paint.
    Box(modifier = Modifier.fillMaxSize().background(SurfaceBlack)) {
        // Key art — full bleed, soft scrim for legibility
        Image(
            painter = painterResource(backgroundRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The scrim is darkest at the bottom (0.75) and lightest in the middle (0.35), so text
        // over the image stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.55f),
                            Color.Black.copy(alpha = 0.35f),
                            Color.Black.copy(alpha = 0.75f),
                        ),
                    ),
                ),
        )

        // The safe-drawing insets come first and the 32 dp is added inside them, so content clears
        // system bars and cutouts with extra side margin.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Logo fades in
            ArchipelagoBadge(
                Modifier
                    .size(160.dp)
                    .graphicsLayer {
                        // Alpha is read inside the graphicsLayer block, so each animation frame
                        // updates the layer rather than recomposing the badge.
                        alpha = logoAlpha.value
                    },
                "Archipelago",
                1.8f,
            )

            // This spacer stays outside AnimatedVisibility, so the logo holds its place while the
            // text is still hidden.
            Spacer(modifier = Modifier.height(48.dp))

            // Welcome text and actions
            AnimatedVisibility(
                visible = contentVisible,
                enter = fadeIn(animationSpec = tween(600)) +
                    slideInVertically(
                        initialOffsetY = { it / 4 },
                        animationSpec = tween(600),
                    ),
            ) {
                // The enter slide starts a quarter of the content height lower; for example, 400
                // px of content starts 100 px down and moves up over 600 ms while it fades in.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The text colour is fixed near-white instead of taken from the theme, because
                    // it always sits on the dark scrim.
                    Text(
                        stringResource(R.string.welcome_title),
                        style = MaterialTheme.typography.headlineLarge,
                        color = Color(0xFFFAFAFA),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.welcome_subtitle),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(0xFFFAFAFA),
                        textAlign = TextAlign.Center,
                        lineHeight = 26.sp,
                    )
                    // This gap separates the text from the actions; the primary button is always
                    // shown.
                    Spacer(modifier = Modifier.height(48.dp))
                    GlassButton(
                        text = stringResource(R.string.get_started),
                        onClick = onContinue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                    )
                    // When no onMeshParty callback is passed, both the second button and its
                    // spacer are left out, so no empty gap remains.
                    if (onMeshParty != null) {
                        Spacer(modifier = Modifier.height(12.dp))
                        GlassButton(
                            text = stringResource(R.string.mesh_party),
                            onClick = onMeshParty,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Pixel-art archipelago logo — 5x6 grid. */
@Composable
fun PixelArtLogo(modifier: Modifier = Modifier) {
    // The rectangle coordinates below are in a 1024-unit space; the canvas width sets the scale.
    Canvas(modifier = modifier) {
        // Width alone sets the scale for both axes, so shapes keep their proportions on a
        // non-square canvas. For example, a 256 px wide canvas gives s = 0.25, and the first
        // rectangle is drawn at (89.40, 79.50) with size 17.75 by 17.73.
        val s = size.width / 1024f
        // 20 rectangles in the logo pattern
        val rects = listOf(
            // Row 1
            floatArrayOf(357.614f, 318f, 71.007f, 70.936f),
            floatArrayOf(436.152f, 318f, 72.082f, 70.936f),
            floatArrayOf(515.766f, 318f, 72.082f, 70.936f),
            floatArrayOf(595.379f, 318f, 71.007f, 70.936f),
            // Row 2
            floatArrayOf(595.379f, 396.46f, 71.007f, 72.011f),
            floatArrayOf(673.917f, 396.46f, 72.083f, 72.011f),
            // Row 3
            floatArrayOf(278f, 475.994f, 72.083f, 72.012f),
            floatArrayOf(357.614f, 475.994f, 71.007f, 72.012f),
            floatArrayOf(436.152f, 475.994f, 72.082f, 72.012f),
            floatArrayOf(515.766f, 475.994f, 72.082f, 72.012f),
            floatArrayOf(595.379f, 475.994f, 71.007f, 72.012f),
            floatArrayOf(673.917f, 475.994f, 72.083f, 72.012f),
            // Row 4
            floatArrayOf(278f, 555.529f, 72.083f, 70.936f),
            floatArrayOf(357.614f, 555.529f, 71.007f, 70.936f),
            floatArrayOf(595.379f, 555.529f, 71.007f, 70.936f),
            floatArrayOf(673.917f, 555.529f, 72.083f, 70.936f),
            // Row 5
            floatArrayOf(357.614f, 633.989f, 71.007f, 72.011f),
            floatArrayOf(436.152f, 633.989f, 72.082f, 72.011f),
            floatArrayOf(515.766f, 633.989f, 72.082f, 72.011f),
            floatArrayOf(595.379f, 633.989f, 71.007f, 72.011f),
        )
        // Each entry holds x, y, width and height in that order; all four are multiplied by s.
        rects.forEach { r ->
            drawRect(
                color = Color.White,
                topLeft = Offset(r[0] * s, r[1] * s),
                size = Size(r[2] * s, r[3] * s),
            )
        }
    }
}

/** Glass-style button with a pressed-state highlight. */
@Composable
fun GlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered source is passed to clickable below, so the pressed state read here comes
    // from the same gestures that trigger onClick.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Pressing jumps to 1 with a 0 ms tween, so feedback is instant; releasing eases back to 0
    // over 150 ms.
    val pressProgress by animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = tween(if (isPressed) 0 else 150),
        label = "press",
    )
    // All four values scale with pressProgress. At full press the top is 0.20, the bottom 0.10,
    // the border 0.25 and the text alpha 0.80; halfway through the release they are 0.16, 0.07,
    // 0.20 and 0.90.
    val bgTop = 0.12f + pressProgress * 0.08f
    val bgBottom = 0.04f + pressProgress * 0.06f
    val borderAlpha = 0.15f + pressProgress * 0.10f
    val textAlpha = 1f - pressProgress * 0.20f

    // The clip and the border use the same 12 dp shape, so the gradient and outline line up at the
    // corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = bgTop),
                        Color.White.copy(alpha = bgBottom),
                    ),
                ),
            )
            .border(1.dp, Color.White.copy(alpha = borderAlpha), RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // indication is null on the clickable, so this text alpha and the background values are
        // the only visible press feedback.
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = Color.White.copy(alpha = textAlpha),
            fontSize = 16.sp,
        )
    }
}
