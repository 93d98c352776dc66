/*
 * Draws a full-screen portrait game controller in Compose and turns each touch into a call on the
 * caller's callbacks. Buttons report fixed key names through onKey, and the trackpad reports
 * pointer deltas, clicks and scrolls. A three-finger hold anywhere and the gear button both call
 * onMenu. The style picks one palette that colors the body, face, inlays and bottom row, while
 * SELECT and START keep the classic palette. The trackpad takes whatever height is left, so the
 * lower button block keeps the same size on every screen.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralvetix.app.R
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.ControllerStyle
import com.ralvetix.app.ui.theme.NES

/**
 * Keeps no state of its own. Style and playerId are read only from the arguments, so the caller
 * must change and pass them back (usually in response to onToggleStyle or onPlayerToggle) for the
 * screen to update.
 */
@Composable
fun NESPortraitController(
    style: ControllerStyle = ControllerStyle.CLASSIC,
    playerId: Int = 0,
    onKey: (String) -> Unit,
    onMouseMove: (Int, Int) -> Unit = { _, _ -> },
    onMouseClick: (Int) -> Unit = {},
    onMouseScroll: (Int) -> Unit = {},
    onMenu: () -> Unit,
    onPlayerToggle: () -> Unit = {},
    onToggleStyle: (() -> Unit)? = null,
) {
    // This one palette is passed to every inlay, the D-pad, the player pill, the gear and the
    // style button, so a style change recolors them all in one recomposition.
    val pal = paletteFor(style)
    // Also sets the white overlay strength: the border alpha is 0.08 for classic and 0.04
    // otherwise, and the top highlight alpha is 0.12 for classic and 0.05 otherwise.
    val isClassic = style == ControllerStyle.CLASSIC
    // Only the wordmark tint depends on this. Classic uses NES.ClassicLabel, and every other style
    // uses white.
    val labelColor = if (isClassic) NES.ClassicLabel else Color.White
    // threeFingerHold comes before padding in the chain, so the menu gesture is detected over the
    // whole screen, including the 40dp side and 24dp top and bottom margins, not just the
    // controller body.
    Box(
        modifier = Modifier.fillMaxSize().threeFingerHold(onMenu).padding(horizontal = 40.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // centered rounded body (~0.75x of full width)
        Box(
            modifier = Modifier.fillMaxWidth(0.75f).fillMaxSize()
                .shadow(28.dp, RoundedCornerShape(20.dp), ambientColor = Color.Black, spotColor = Color.Black)
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.verticalGradient(listOf(pal.body, pal.body)))
                .border(1.dp, Color.White.copy(alpha = if (isClassic) 0.08f else 0.04f), RoundedCornerShape(20.dp))
        ) {
            // top highlight line
            Box(
                Modifier.fillMaxWidth().height(1.dp).align(Alignment.TopCenter)
                    .background(Color.White.copy(alpha = if (isClassic) 0.12f else 0.05f))
            )

            // inner face panel — fills the body with a small inset inner stroke
            Column(
                modifier = Modifier.fillMaxSize().padding(14.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(pal.face)
                    .border(0.5.dp, Color.White.copy(alpha = 0.03f), RoundedCornerShape(14.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Trackpad fills all remaining space above the reference block —
                // grows taller on taller screens
                Trackpad(
                    { dx, dy -> onMouseMove(dx, dy) }, { onMouseClick(it) }, { dy -> onMouseScroll(dy) }, onMenu,
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )

                // 12dp breathing room
                Spacer(Modifier.height(12.dp))

                // Reference block: D-pad + label + face + SELECT/START
                // D-pad — circular inlay
                Inlay(pal, Modifier.size(150.dp)) {
                    // A 130dp pad inside the 150dp inlay leaves a 10dp ring of inlay on each side;
                    // keep size below the inlay size or the pad is clipped against the circle.
                    OnePointDPad(
                        pal = pal,
                        size = 130.dp,
                        onKey = onKey
                    )
                }

                // Archipelago wordmark
                Spacer(Modifier.height(12.dp))
                // The tint replaces the drawable's own colors with labelColor, so the logo asset's
                // colors never show. The contentDescription is what screen readers announce.
                Image(
                    painter = painterResource(R.drawable.ic_logo_wide),
                    contentDescription = "Archipelago",
                    colorFilter = ColorFilter.tint(labelColor),
                    modifier = Modifier.width(140.dp)
                )
                // The fixed block below the trackpad adds up to about 12 + 150 + 12 + logo + 12 +
                // face inlay + 10 + capsule inlay + 6 + bottom row. On short screens only the
                // weighted trackpad shrinks to make room.
                Spacer(Modifier.height(12.dp))

                // Face cluster — wide oblong inlay, C top + B/A bottom row
                Inlay(pal, Modifier.fillMaxWidth()) {
                    // The inner padding, plus 46 + 6 + 46 dp of buttons, sets the face inlay's
                    // height, because the inlay is given a full width but no height.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // C on top, centered
                        GlassFaceBtn(
                            label = "C",
                            color = Color(0xFFBBBBBB),
                            size = 46.dp,
                            onClick = { onKey("C") }
                        )
                        // Gap between the C button and the B/A row.
                        Spacer(Modifier.height(6.dp))
                        // B (left) and A (right)
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The strings "B", "A", "C", "SELECT" and "START" are the values onKey
                            // receives; whatever handles onKey matches on them, so renaming a
                            // label here changes the key sent.
                            GlassFaceBtn(
                                label = "B",
                                color = Color(0xFF60A5FA),
                                size = 46.dp,
                                onClick = { onKey("B") }
                            )
                            GlassFaceBtn(
                                label = "A",
                                color = BitcoinOrange,
                                size = 46.dp,
                                onClick = { onKey("A") }
                            )
                        }
                    }
                }

                // SELECT / START — horizontal pill inlay wrapping two capsule buttons
                Spacer(Modifier.height(10.dp))
                // An empty Modifier lets this inlay wrap its content, so it is only as wide as the
                // two 64dp capsules, the 14dp gap and the 10dp horizontal padding on each side
                // (176dp).
                Inlay(pal, Modifier) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // capsules always use the classic palette
                        CapsuleBtn("SELECT", ClassicPalette, width = 64.dp, height = 28.dp, onClick = { onKey("SELECT") })
                        CapsuleBtn("START", ClassicPalette, width = 64.dp, height = 28.dp, onClick = { onKey("START") })
                    }
                }

                // Player pill + gear + style switcher
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The pill only shows playerId; tapping it reports through onPlayerToggle and
                    // does not change the id here.
                    PlayerPill(pal, playerId = playerId, onClick = onPlayerToggle)
                    Spacer(Modifier.width(10.dp))
                    // The gear calls the same onMenu as the three-finger hold and the trackpad,
                    // giving a one-tap way to open the menu.
                    SettingsBtn(pal, Modifier, onClick = onMenu)
                    // style switcher only when a toggle handler is given
                    if (onToggleStyle != null) {
                        Spacer(Modifier.width(10.dp))
                        // onToggleStyle is a parameter, so Kotlin smart-casts it to non-null
                        // inside this if, and it can be passed straight as onClick.
                        StyleBtn(pal, Modifier, onClick = onToggleStyle)
                    }
                }
            }
        }
    }
}
