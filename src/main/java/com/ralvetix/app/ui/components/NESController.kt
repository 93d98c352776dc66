/*
 * Lays out the landscape controller as one Row on a rounded body with an inset face. The d-pad
 * inlay is on the left; the centre column holds the wordmark, the SELECT/START capsules and the
 * player, settings and style buttons; the C/B/A buttons are on the right. Colours come from
 * paletteFor(style), and CLASSIC changes the logo tint and the body border strength. Button
 * presses go to the caller only as key names, through onKey and the shared key-action helpers; the
 * centre buttons use their own callbacks.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralvetix.app.R
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.ControllerStyle
import com.ralvetix.app.ui.theme.NES

/**
 * Landscape NES-style gamepad: d-pad on the left, C/B/A on the right, and between them the
 * wordmark, SELECT/START and the player pill, gear and style buttons. Built from the same parts as
 * [NESPortraitController]; onOpenModal is reachable by the gear and by a three-finger hold.
 */
@Composable
fun NESController(
    style: ControllerStyle = ControllerStyle.CLASSIC,
    playerId: Int = 0,
    onKey: (String) -> Unit,
    onOpenModal: () -> Unit,
    onTogglePlayer: () -> Unit = nesControllerNoop,
    onToggleStyle: () -> Unit = nesControllerNoop,
) {
    val pal = paletteFor(style)
    val isClassic = style == ControllerStyle.CLASSIC
    // threeFingerHold sits on the outer full-size Box, so its gesture area is the whole
    // controller, including the 24 and 16 dp outer margins.
    Box(
        modifier = Modifier.fillMaxSize().threeFingerHold(onOpenModal).padding(horizontal = 24.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The modifier order builds two layers. First come the shadow, clip and body colour with a
        // faint border. Then, 14 dp in, a second clip at 14 dp radius is filled with the face
        // colour and padded for the content. Moving a padding before or after a background changes
        // which layer it insets.
        Row(
            modifier = Modifier.fillMaxSize()
                .shadow(28.dp, RoundedCornerShape(20.dp), ambientColor = Color.Black, spotColor = Color.Black)
                .clip(RoundedCornerShape(20.dp))
                .background(pal.body)
                .border(1.dp, Color.White.copy(alpha = if (isClassic) 0.08f else 0.04f), RoundedCornerShape(20.dp))
                .padding(14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(pal.face)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this inlay has a fixed size, 170 dp around a 150 dp d-pad. The other two inlays
            // size to their content.
            Inlay(pal, Modifier.size(170.dp)) {
                OnePointDPad(pal = pal, size = 150.dp, onKey = onKey)
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The wordmark is tinted with the classic label colour in CLASSIC style, and white
                // otherwise.
                Image(
                    painter = painterResource(R.drawable.ic_logo_wide),
                    contentDescription = "Archipelago",
                    colorFilter = ColorFilter.tint(if (isClassic) NES.ClassicLabel else Color.White),
                    modifier = Modifier.width(140.dp),
                )
                // As in portrait, the capsules keep the classic palette.
                Inlay(pal, Modifier) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Both capsules share a fixed 64 by 28 dp size, so the pair stays
                        // symmetric.
                        CapsuleBtn("SELECT", ClassicPalette, width = 64.dp, height = 28.dp, onClick = escapeKeyAction(onKey))
                        CapsuleBtn("START", ClassicPalette, width = 64.dp, height = 28.dp, onClick = returnKeyAction(onKey))
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onTogglePlayer and onToggleStyle default to nesControllerNoop. These buttons
                    // are drawn either way, unlike the menu entries that MenuPanelNoOp hides.
                    PlayerPill(pal, playerId = playerId, onClick = onTogglePlayer)
                    SettingsBtn(pal, onClick = onOpenModal)
                    StyleBtn(pal, onClick = onToggleStyle)
                }
            }

            Inlay(pal, Modifier) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // C sits alone above B and A. All three are 52 dp, in grey, blue and the theme
                    // orange.
                    GlassFaceBtn(label = "C", color = Color(0xFFBBBBBB), size = 52.dp, onClick = cKeyAction(onKey))
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        GlassFaceBtn(label = "B", color = Color(0xFF60A5FA), size = 52.dp, onClick = bKeyAction(onKey))
                        GlassFaceBtn(label = "A", color = BitcoinOrange, size = 52.dp, onClick = aKeyAction(onKey))
                    }
                }
            }
        }
    }
}
