/*
 * Turns a scanned QR string into a party peer: bad or self-issued codes only set a hint, while a
 * foreign peer closes the scanner, is saved, triggers a mesh restart and gets a hello, which
 * retries in a separate IO child so the chat opens without waiting.
 */
package com.ralvetix.app.ui.screens

import com.ralvetix.app.fips.FipsManager
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.FlareClient
import com.ralvetix.app.fips.PartyQr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A successful peer-QR scan: validate, add the peer durably, restart the mesh,
 * send a (retried) hello, and drop straight into the party chat.
 */
internal class ScanResultHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val scanHintState: androidx.compose.runtime.MutableState<String?>,
    private val identityState: androidx.compose.runtime.MutableState<FipsNative.Identity?>,
    private val showScannerState: androidx.compose.runtime.MutableState<Boolean>,
    private val prefs: FipsPreferences,
    private val context: android.content.Context,
    private val onOpenChat: () -> Unit,
    private val nameState: androidx.compose.runtime.MutableState<String>,
    private val listenOnState: androidx.compose.runtime.State<Boolean>,
    private val localIpState: androidx.compose.runtime.MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(scanned: String) {
        val peer = PartyQr.parse(scanned)
        when {
            peer == null -> scanHintState.value = "Not a mesh party QR"
            peer.npub == identityState.value?.npub -> scanHintState.value = "That's your own QR"
            else -> {
                // Closed and cleared synchronously, before any saving or network work starts.
                showScannerState.value = false
                scanHintState.value = null
                // Persist the peer, restart the mesh, then retry the hello briefly
                // in the background until it lands.
                scope.launch {
                    prefs.upsertPartyPeer(peer)
                    FipsManager.requestMeshRestart(context)
                    val me = identityState.value
                    // With no loaded identity no hello is sent, but the peer is still saved and
                    // the chat still opens.
                    if (me != null) {
                        launch(Dispatchers.IO) {
                            // Up to six attempts, each failure followed by a 3 s delay (about 18 s
                            // in all), then it stops without reporting.
                            repeat(6) {
                                // Name and advertised IP are re-read on every attempt, so changes
                                // made during the retries are picked up.
                                val nm = nameState.value.ifBlank { "Phone" }
                                val ok = FlareClient.sendHello(
                                    peer, me.npub, nm, me.address,
                                    if (listenOnState.value) localIpState.value else null,
                                    PartyQr.PARTY_UDP_PORT,
                                )
                                // Ends only this IO child.
                                if (ok) return@launch
                                kotlinx.coroutines.delay(3_000)
                            }
                        }
                    }
                    // Runs as soon as the hello job is started, not after it succeeds.
                    onOpenChat()
                }
            }
        }
    }
}
