/*
 * Builds the backup-and-restore panel. Two passphrase fields gate a system save dialog, and the
 * chosen file goes to exportBackup. A file picker hands its file to importBackup, which may leave
 * a summary-and-payload pair in pending state; that pair drives a preview card whose button passes
 * the payload to restoreBackupPayload. All steps share one set of remembered states (passphrase,
 * confirmation, status text with its error flag, a busy flag and the pending pair), passed as
 * MutableState objects so the suspending helpers can write them from a coroutine. The remaining
 * composables are small styled headers, text and rows used by the panel.
 */
package com.ralvetix.app.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvetix.app.data.BackupManager
import com.ralvetix.app.ui.theme.BitcoinOrange
import com.ralvetix.app.ui.theme.SuccessGreen
import com.ralvetix.app.ui.theme.TextMuted
import com.ralvetix.app.ui.theme.TextPrimary
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backup & Restore: one passphrase-encrypted file holding the saved nodes, the mesh identity
 * and the remote-signer key, created and opened through [BackupManager].
 *
 * It owns its own passphrase fields, status line and the restore preview.
 */
@Composable
fun BackupSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember with no keys builds one BackupManager the first time and keeps it across
    // recompositions, along with the context it was first given.
    val manager = remember { BackupManager(context) }

    // Held as states so the export, import and restore steps can update them.
    val passphraseState = remember { mutableStateOf("") }
    // Each pair keeps the MutableState object for handing to the helpers and a delegated var for
    // use in this composable; both read and write the same value.
    var passphrase by passphraseState
    val confirmState = remember { mutableStateOf("") }
    var confirm by confirmState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val statusIsErrorState = remember { mutableStateOf(false) }
    var statusIsError by statusIsErrorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Null means no preview is shown; non-null holds the summary the card displays and the
    // decrypted JSON that the restore button passes on.
    val pendingRestoreState = remember { mutableStateOf<Pair<BackupManager.PayloadSummary, JSONObject>?>(null) }
    var pendingRestore by pendingRestoreState

    // Setting text and flag together keeps a new message from showing in the previous message's
    // colour.
    fun say(message: String, error: Boolean) {
        status = message
        statusIsError = error
    }

    // Export: system save dialog, then encrypt into the chosen file
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A cancelled dialog yields a null uri and returns above; otherwise the in-progress text
        // is shown before the helper starts.
        scope.launch {
            say("Encrypting…", error = false)
            exportBackup(manager, busyState, passphraseState, context, uri, statusState, statusIsErrorState)
        }
    }

    // Import: file picker, then decrypt with the passphrase and show a preview before restoring
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Clearing first matters because the verified line below appears only if status is
            // still blank after the import; a leftover message such as the passphrase mismatch
            // would otherwise suppress it.
            say("", error = false)
            importBackup(manager, busyState, context, uri, passphraseState, pendingRestoreState, statusState, statusIsErrorState)
            // The decrypted payload is held in composition state until a restore succeeds; only
            // the summary is shown to the user. The step reports failures only.
            val verified = pendingRestore
            // pendingRestore is read after importBackup has returned, so it reflects whatever that
            // step stored.
            if (status.isBlank() && verified != null) {
                say("Backup verified — ${verified.first.serverCount} node(s).", error = false)
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCopy(
            "An encrypted copy of everything this phone holds — nodes and their passwords, " +
                "your mesh identity, the remote-signer key. Same envelope your node uses " +
                "(ADR-005), one passphrase, no cloud."
        )

        SectionHeader(icon = Icons.Default.Save, title = "Create a backup")
        // One passphrase field serves both export and import; only export also reads the
        // confirmation field.
        GlassField(
            value = passphrase,
            onValueChange = { passphrase = it },
            placeholder = "Passphrase",
            visualTransformation = PasswordVisualTransformation()
        )
        GlassField(
            value = confirm,
            onValueChange = { confirm = it },
            placeholder = "Repeat passphrase",
            visualTransformation = PasswordVisualTransformation()
        )
        SectionHint(
            "The passphrase cannot be recovered — a backup nobody can open is a paperweight."
        )
        // Checks run in order: busy, length, match. For example, "abcdefg" (7 characters) fails
        // the length check even with a matching confirmation, while "abcdefgh" against "abcdefgH"
        // passes length and fails the match. The suggested name is "archy-companion-backup-" plus
        // a yyyyMMdd-HHmm stamp formatted with Locale.US, so its digits do not follow the device
        // locale.
        WideAction(
            text = if (busy) "Working…" else "Save backup file",
            onClick = {
                if (busy) return@WideAction
                if (passphrase.length < 8) {
                    say("Use at least 8 characters — this passphrase guards every secret in the app.", error = true)
                    return@WideAction
                }
                if (passphrase != confirm) {
                    say("The two passphrases don't match.", error = true)
                    return@WideAction
                }
                val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
                exportLauncher.launch("archy-companion-backup-$stamp.json")
            }
        )

        Spacer(Modifier.height(2.dp))
        SectionHeader(icon = Icons.Default.Restore, title = "Restore a backup")
        SectionHint(
            "Nothing is overwritten: nodes merge by identity, and the mesh identity and " +
                "signer key only restore when this phone has none."
        )
        // Import only needs a non-empty passphrase; the 8-character and confirmation rules of
        // export are not applied here.
        WideAction(
            text = if (busy) "Working…" else "Choose backup file",
            onClick = {
                if (busy) return@WideAction
                if (passphrase.isEmpty()) {
                    say("Enter the backup's passphrase first.", error = true)
                    return@WideAction
                }
                importLauncher.launch(arrayOf("application/json"))
            }
        )

        // The card exists only while pendingRestore is non-null, so it disappears as soon as that
        // state is cleared.
        pendingRestore?.let { (summary, payload) ->
            Spacer(Modifier.height(2.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.04f))
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A blank appVersion gives just "Backup verified"; otherwise " (made by v" plus
                // the version plus ")" is appended.
                Text(
                    "Backup verified" + if (summary.appVersion.isNotBlank()) " (made by v${summary.appVersion})" else "",
                    color = SuccessGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                SummaryRow("Nodes", summary.serverCount.toString())
                // These rows appear only when the summary flag is true; no "not included" row is
                // drawn.
                if (summary.hasFipsIdentity) SummaryRow("Mesh identity", "included")
                if (summary.hasSignerKey) SummaryRow("Remote-signer key", "included")
                // The busy check only ignores taps while work runs; the row itself stays clickable
                // and just relabels to "Restoring…".
                WideAction(
                    text = if (busy) "Restoring…" else "Restore onto this phone",
                    onClick = {
                        if (busy) return@WideAction
                        scope.launch {
                            // The restore never overwrites the mesh identity or signer key, as the
                            // hint promises. On failure the passphrase fields and the preview are
                            // kept, so the same payload can be restored again without re-picking
                            // the file; on success the typed secrets and the payload are dropped.
                            restoreBackupPayload(
                                manager, payload, busyState, pendingRestoreState, passphraseState,
                                confirmState, statusState, statusIsErrorState,
                            )
                        }
                    }
                )
            }
        }

        // A blank status renders nothing; statusIsError alone picks the orange or green
        // colour.
        status.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                message,
                color = if (statusIsError) Color(0xFFFF733B) else SuccessGreen,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// Building blocks: glass rows with BitcoinOrange accents

@Composable
fun SectionHeader(icon: ImageVector, title: String) {
    // The icon has a null content description, so the title text alone labels the header for
    // accessibility.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(icon, contentDescription = null, tint = BitcoinOrange, modifier = Modifier.size(18.dp))
        Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SectionCopy(text: String) {
    // Body copy at 12sp, one step larger and more opaque than SectionHint below.
    Text(text, color = TextMuted, fontSize = 12.sp, lineHeight = 16.sp)
}

@Composable
fun SectionHint(text: String) {
    // Same muted colour at 80% alpha and a smaller size, so hints sit visually under the copy.
    Text(text, color = TextMuted.copy(alpha = 0.8f), fontSize = 10.sp, lineHeight = 13.sp)
}

@Composable
fun SummaryRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right; Top alignment
    // keeps the first lines level if one side wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = TextMuted, fontSize = 12.sp)
        Text(value, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun WideAction(text: String, onClick: () -> Unit, icon: ImageVector? = null) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners. The row has no enabled flag, so callers guard repeated taps themselves, as
    // the busy checks do.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(BitcoinOrange.copy(alpha = 0.15f))
            .border(1.dp, BitcoinOrange.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon no spacer is added, so the label stays exactly centred.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = BitcoinOrange, modifier = Modifier.size(16.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(text, color = BitcoinOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
