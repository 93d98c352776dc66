/*
 * Lists the saved nodes as tappable cards, each showing the node's display name and URL. The card
 * matching the active node by sameNode is outlined in orange, and every other card gets a
 * transparent border. Tapping a card passes that node to onSelectNode, and the button at the end
 * opens node management through onManageNodes.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvetix.app.R
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SurfaceBlack
import com.ralvetix.app.ui.theme.SurfaceCard
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary

/** Launch-time choice among several saved nodes; [activeNode] is outlined. */
@Composable
fun NodePickerScreen(
    nodes: List<ServerEntry>,
    activeNode: ServerEntry?,
    onSelectNode: (ServerEntry) -> Unit,
    onManageNodes: () -> Unit,
) {
    // Scrolling is applied before the safe-drawing insets and the padding, so the inset and padded
    // content scroll as one column and the background still fills the whole screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(SurfaceBlack)
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.pick_node_title), style = MaterialTheme.typography.headlineSmall, color = TextPrimary)
        Text(stringResource(R.string.pick_node_hint), color = TextMuted)
        nodes.forEach { node ->
            val active = activeNode != null && node.sameNode(activeNode)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(SurfaceCard)
                    .border(1.dp, if (active) BitcoinOrange else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable { onSelectNode(node) }
                    .padding(16.dp),
            ) {
                Text(node.displayName(), color = TextPrimary)
                Text(node.toUrl(), color = TextMuted, fontSize = 12.sp)
            }
        }
        // The add button spans the full width at 52 dp and sits after the last node, so it scrolls
        // with the list.
        GlassButton(stringResource(R.string.pick_node_add), onManageNodes, Modifier.fillMaxWidth().height(52.dp))
    }
}
