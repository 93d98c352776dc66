/*
 * Draws a four-way directional pad whose buttons report "Up", "Down", "Left" or "Right" to one
 * shared callback. DPad lays the buttons out in a cross around a decorative centre knob. Each Btn
 * fires once on press, then repeats while held. A Btn swaps its raised look for an inset one while
 * pressed, and it cancels its repeat loop on release or when it leaves composition.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.neoInset
import com.ralvetix.app.ui.theme.neoRaised
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Side length of each square button; spacers reuse it as their cross dimension so the gaps line up
 * with the buttons.
 */
private val BTN = 50.dp
private val BTN_R = 12.dp
private val GAP = 8.dp
/**
 * Diameter of the centre knob; NOB / 2 is passed as its radius, so the knob is round.
 */
private val NOB = 24.dp

/** Directional pad in an inset panel; a held button repeats its direction */
@Composable
fun DPad(onDirection: (String) -> Unit, modifier: Modifier = Modifier) {
    val surface = Neo.surface
    val raised = Neo.surfaceRaised
    val sL = Neo.shadowLight
    val sD = Neo.shadowDark
    Box(modifier.neoInset(sL, sD, 20.dp, 2.dp, 4.dp).clip(RoundedCornerShape(20.dp)).background(surface).padding(14.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Btn(Icons.Default.KeyboardArrowUp, "Up", onDirection); Box(Modifier.size(BTN, GAP))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Btn(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Left", onDirection); Box(Modifier.size(GAP, BTN))
                // The knob has no pointer input, so presses on the centre send no direction.
                Box(Modifier.size(NOB).neoRaised(sL, sD, NOB / 2, 1.dp, 2.dp).clip(CircleShape).background(raised), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(BitcoinOrange.copy(alpha = 0.15f)))
                }
                Box(Modifier.size(GAP, BTN)); Btn(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Right", onDirection)
            }
            Box(Modifier.size(BTN, GAP)); Btn(Icons.Default.KeyboardArrowDown, "Down", onDirection)
        }
    }
}

@Composable
private fun Btn(icon: ImageVector, key: String, onDir: (String) -> Unit) {
    // job holds the repeat coroutine so release or disposal can stop it; p is the pressed flag
    // that drives shadow and tint.
    val scope = rememberCoroutineScope(); var job by remember { mutableStateOf<Job?>(null) }; var p by remember { mutableStateOf(false) }
    val bg = Neo.surfaceRaised; val sL = Neo.shadowLight; val sD = Neo.shadowDark; val tint = Neo.textPrimary
    // Stops a repeat loop that is still running when the button leaves composition.
    DisposableEffect(Unit) { onDispose { job?.cancel() } }
    // The gesture restarts whenever key changes. A press calls onDir at once, waits 500 ms, then
    // calls it every 100 ms; a one-second hold gives calls at 0, 500, 600, 700, 800 and 900 ms.
    // When tryAwaitRelease returns, on release or cancel, p is cleared and the loop cancelled.
    Box(Modifier.size(BTN).then(if (p) Modifier.neoInset(sL, sD, BTN_R, 1.dp, 2.dp) else Modifier.neoRaised(sL, sD, BTN_R, 2.dp, 4.dp)).clip(RoundedCornerShape(BTN_R)).background(bg)
        .pointerInput(key) { detectTapGestures(onPress = { p = true; onDir(key); job = scope.launch { delay(500); while (true) { onDir(key); delay(100) } }; tryAwaitRelease(); p = false; job?.cancel() }) },
        contentAlignment = Alignment.Center) {
        // The icon takes 48% of the 50 dp box, about 24 dp, and it brightens from 0.5 to 0.9 alpha
        // while pressed.
        Icon(icon, key, Modifier.fillMaxSize(0.48f), tint = tint.copy(alpha = if (p) 0.9f else 0.5f))
    }
}
