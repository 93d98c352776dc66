/*
 * Draws a centered server picker over a dimmed backdrop, with rows to pick, add and remove
 * servers, switch input mode and optionally return to the dashboard. ServerModal handles showing,
 * hiding and the backdrop, and ModalBody builds the content. ModalBody keeps the add-form text in
 * local state and reports every user choice through callbacks; it changes no server list itself.
 * ModalRow gives each action row the same raised, rounded look, and neoFieldColors styles the two
 * text fields.
 */
package com.ralvetix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Web
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.ui.theme.Neo
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.neoRaised

/** Height of standard modal rows. */
private val ROW_H = 48.dp
/**
 * Corner radius shared by every ModalRow and by the inline add-server form, so they line up
 * visually.
 */
private val ROW_R = 12.dp

@Composable
fun ServerModal(
    visible: Boolean,
    servers: List<ServerEntry>,
    activeServer: ServerEntry?,
    isGamepadMode: Boolean,
    onDismiss: () -> Unit,
    onSelectServer: (ServerEntry) -> Unit,
    onAddServer: (ServerEntry) -> Unit,
    onRemoveServer: (ServerEntry) -> Unit,
    onToggleGamepadMode: () -> Unit,
    onBackToWebView: (() -> Unit)? = null,
) {
    // The outer fade covers the backdrop only. The body gets its own scale-and-fade below, so the
    // panel grows from 95% while the backdrop fades.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // Full-screen scrim. A tap anywhere outside the panel reaches this clickable and calls
        // onDismiss. With indication null, no ripple is drawn across the whole screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                )
                .background(Color.Black.copy(alpha = 0.55f)),
            contentAlignment = Alignment.Center,
        ) {
            // Uses the same visible flag as the outer block, so both animations start and end
            // together. When the exit finishes, the body leaves composition and its remembered
            // form state is dropped. Reopening starts with an empty, closed form.
            AnimatedVisibility(
                visible = visible,
                enter = fadeIn() + scaleIn(initialScale = 0.95f),
                exit = fadeOut() + scaleOut(targetScale = 0.95f),
            ) {
                ModalBody(
                    servers = servers,
                    activeServer = activeServer,
                    isGamepadMode = isGamepadMode,
                    onDismiss = onDismiss,
                    onSelectServer = onSelectServer,
                    onAddServer = onAddServer,
                    onRemoveServer = onRemoveServer,
                    onToggleGamepadMode = onToggleGamepadMode,
                    onBackToWebView = onBackToWebView,
                )
            }
        }
    }
}

/**
 * Receives the same data and callbacks as ServerModal, without the visibility flag. The add-form
 * fields are its only own state.
 */
@Composable
internal fun ModalBody(
    servers: List<ServerEntry>,
    activeServer: ServerEntry?,
    isGamepadMode: Boolean,
    onDismiss: () -> Unit,
    onSelectServer: (ServerEntry) -> Unit,
    onAddServer: (ServerEntry) -> Unit,
    onRemoveServer: (ServerEntry) -> Unit,
    onToggleGamepadMode: () -> Unit,
    onBackToWebView: (() -> Unit)?,
) {
    val neoSurface = Neo.surfaceRaised
    val neoShadowLight = Neo.shadowLight
    val neoShadowDark = Neo.shadowDark
    // The form state lives only while this body is composed. It is cleared after a successful add
    // and lost when the modal closes.
    var showAddForm by remember { mutableStateOf(false) }
    var newAddress by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }

    // Width is capped at 380dp but can shrink on narrow screens. neoRaised comes before clip, so
    // its shadow is not cut by the rounded clip, while the background after the clip is.
    Column(
        modifier = Modifier
            .widthIn(max = 380.dp)
            .neoRaised(neoShadowLight, neoShadowDark, cornerRadius = 24.dp, elevation = 6.dp, shadowRadius = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(neoSurface)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Servers",
                style = MaterialTheme.typography.titleMedium,
                color = Neo.textPrimary,
            )
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close",
                    modifier = Modifier.size(18.dp),
                    tint = Neo.textSecondary,
                )
            }
        }

        // Rows appear in list order. The list reaches this code already ordered, and nothing here
        // sorts it.
        servers.forEach { server ->
            val active = server.serialize() == activeServer?.serialize()
            ModalRow(
                icon = if (active) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked,
                iconTint = if (active) BitcoinOrange else Neo.textMuted,
                label = server.address + (if (server.port.isNotBlank()) ":${server.port}" else ""),
                onClick = { onSelectServer(server) },
                trailing = {
                    IconButton(onClick = { onRemoveServer(server) }, modifier = Modifier.size(28.dp)) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Remove",
                            modifier = Modifier.size(14.dp),
                            tint = Neo.textMuted,
                        )
                    }
                },
            )
        }

        // Shown in place of rows, so the panel is not left with only the header and actions.
        if (servers.isEmpty()) {
            Text(
                "No servers",
                color = Neo.textMuted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }

        // Swaps the "Add Server" row for the inline form. The form stays open until a non-blank
        // address is submitted or the modal closes.
        if (showAddForm) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ROW_R))
                    .background(Neo.surface)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = newAddress,
                    onValueChange = { newAddress = it.trim() },
                    placeholder = { Text("IP or hostname") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    colors = neoFieldColors(),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        placeholder = { Text("Password (optional)") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = {
                            if (newAddress.isNotBlank()) {
                                onAddServer(ServerEntry(newAddress, false, password = newPassword))
                                // Clearing the fields and closing the form after the callback
                                // means the next "Add Server" starts empty.
                                newAddress = ""; newPassword = ""; showAddForm = false
                            }
                        }),
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        colors = neoFieldColors(),
                    )
                    // The round add button repeats the Go-key logic exactly. Any change to
                    // validation or to how the entry is built must be made in both places.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(BitcoinOrange.copy(alpha = 0.15f))
                            .clickable {
                                if (newAddress.isNotBlank()) {
                                    onAddServer(ServerEntry(newAddress, false, password = newPassword))
                                    newAddress = ""; newPassword = ""; showAddForm = false
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "Add", modifier = Modifier.size(16.dp), tint = BitcoinOrange)
                    }
                }
            }
        } else {
            // Tapping this row only opens the form. Nothing is added until the form is submitted.
            ModalRow(
                icon = Icons.Default.Add,
                iconTint = BitcoinOrange,
                label = "Add Server",
                onClick = { showAddForm = true },
                labelColor = BitcoinOrange,
            )
        }

        HorizontalDivider(color = Neo.border, modifier = Modifier.padding(vertical = 4.dp))

        // Icon and label name the mode the user would switch to, not the current one. In gamepad
        // mode it offers the keyboard.
        ModalRow(
            icon = if (isGamepadMode) Icons.Default.Keyboard else Icons.Default.Gamepad,
            iconTint = Neo.textSecondary,
            label = if (isGamepadMode) "Switch to Keyboard" else "Switch to Gamepad",
            onClick = onToggleGamepadMode,
        )

        // Shown only when a callback is supplied. ServerModal defaults it to null, so callers that
        // do not pass one never see this row.
        if (onBackToWebView != null) {
            ModalRow(
                icon = Icons.Default.Web,
                iconTint = Neo.textSecondary,
                label = "Back to Dashboard",
                onClick = onBackToWebView,
            )
        }
    }
}

/**
 * Every row has the fixed height ROW_H. An optional trailing slot goes at the far right.
 */
@Composable
private fun ModalRow(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    onClick: () -> Unit,
    labelColor: Color = Neo.textPrimary,
    trailing: @Composable (() -> Unit)? = null,
) {
    val neoSurface = Neo.surface
    val neoShadowLight = Neo.shadowLight
    val neoShadowDark = Neo.shadowDark
    // Applying clickable before padding makes the tap area and ripple cover the whole row,
    // horizontal padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_H)
            .neoRaised(neoShadowLight, neoShadowDark, cornerRadius = ROW_R, elevation = 2.dp, shadowRadius = 5.dp)
            .clip(RoundedCornerShape(ROW_R))
            .background(neoSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is decorative, with no content description. The label text carries the meaning
        // for accessibility.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = labelColor,
            modifier = Modifier.weight(1f),
        )
        trailing?.invoke()
    }
}

/**
 * Only text, cursor and border colors are overridden. Every other field color keeps the Material 3
 * outlined default.
 */
@Composable
private fun neoFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Neo.textPrimary,
    unfocusedTextColor = Neo.textPrimary,
    cursorColor = BitcoinOrange,
    focusedBorderColor = BitcoinOrange.copy(alpha = 0.4f),
    unfocusedBorderColor = Neo.border,
)
