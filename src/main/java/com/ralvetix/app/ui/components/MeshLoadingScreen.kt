/*
 * Draws two full-screen loading layouts, each centered on a SurfaceBlack background: one while a
 * node connection is in progress, one at app launch. Each stacks a graphic, a bold title and a 220
 * dp SlidingLoader in a centered column. The connection screen picks its wording from the mesh
 * flag and the node name. The launch screen adds a Retry button only when slow is true, passing
 * clicks to the caller's onRetry.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.ErrorRed
import com.ralvetix.app.ui.theme.SurfaceBlack
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary

/**
 * Full-screen splash shown while the app reaches your node.
 */
@Composable
fun MeshLoadingScreen(mesh: Boolean = true, nodeName: String = "", done: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceBlack),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Particle sphere, status text, and a sliding loading bar.
            LoadingParticleSphere()
            Spacer(Modifier.height(8.dp))
            // In mesh mode the title is built from two spans, the first word in ErrorRed and the
            // rest in TextPrimary. Otherwise it is a single-style AnnotatedString, so both
            // branches give Text the same type.
            Text(
                text = if (mesh) {
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = ErrorRed)) { append("F*CK") }
                        withStyle(SpanStyle(color = TextPrimary)) { append(" IPS MESH") }
                    }
                } else {
                    AnnotatedString("CONNECTING")
                },
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The mesh flag takes priority over nodeName, so with mesh true the name is ignored.
            // With mesh false, a blank or whitespace-only name falls back to the generic line: for
            // example, a nodeName of two spaces gives "Reaching your node".
            Text(
                text = when {
                    mesh -> "Dialing your node by its key — no IPs harmed"
                    nodeName.isNotBlank() -> "Reaching $nodeName"
                    else -> "Reaching your node"
                },
                modifier = Modifier.padding(horizontal = 32.dp),
                color = if (done) TextPrimary else TextMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // The done flag also goes to the loader, and it brightens the subtitle above from
            // TextMuted to TextPrimary.
            SlidingLoader(Modifier.width(220.dp), done)
        }
    }
}

@Composable
fun LaunchLoadingScreen(slow: Boolean, onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceBlack),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge gets null as its second argument here.
            ArchipelagoBadge(Modifier.size(112.dp), null)
            Spacer(Modifier.height(24.dp))
            Text(
                text = if (slow) "Still loading saved nodes" else "Opening Companion",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // Called without the done argument, unlike the connection screen.
            SlidingLoader(Modifier.width(220.dp))
            // The Retry button and its spacer appear only in the slow state, so the normal launch
            // column is shorter.
            if (slow) {
                Spacer(Modifier.height(24.dp))
                androidx.compose.material3.Button(
                    onClick = onRetry,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = BitcoinOrange,
                        contentColor = SurfaceBlack,
                    ),
                ) { Text("Retry", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
