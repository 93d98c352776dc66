package com.ralvetix.app.fips

import android.content.Context
import android.content.Intent
import android.net.VpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-stop coordinator for the in-app FIPS mesh. Everything here is guarded by
 * [FipsNative.available] so builds without the native library degrade safely
 * to a clean "not available" state.
 */
object FipsManager {
    private val _consentNeeded = MutableStateFlow(false)

    /** True when the mesh could not start because VPN consent is still missing. */
    val consentNeeded: StateFlow<Boolean> = _consentNeeded

    fun consentHandled() {
        _consentNeeded.value = false
    }

    /** Register the node as a FIPS peer and start the mesh, or flag that
     *  VPN consent is needed first. */
    suspend fun registerNode(
        context: Context,
        info: FipsPairInfo?,
        alias: String?,
    ) {
        if (info == null) return
        // Without VPN consent the mesh can't start; flag it so the UI can ask.
        val prepared = withContext(Dispatchers.IO) {
            if (!FipsNative.available) return@withContext null
            val fips = FipsPreferences(context)
            // Creates and stores an identity first when none exists. Its result is not checked
            // here, so the peer is stored either way.
            ensureIdentity(fips)
            fips.upsertNodePeer(info, alias.orEmpty())
            // Ask the running VPN loop to rebuild against the updated peer set.
            peersDirty = true
            // VpnService.prepare returns null only when consent is already granted, so true starts
            // the mesh and false asks for consent.
            VpnService.prepare(context) == null
        }
        // null means the native library is absent: nothing was stored and the consent flag stays
        // untouched.
        when (prepared) {
            null -> Unit
            true -> startService(context)
            false -> _consentNeeded.value = true
        }
    }

    /** Ensure a persisted identity exists, generating one when none is stored. */
    suspend fun ensureIdentity(fips: FipsPreferences): FipsNative.Identity? =
        fips.identity() ?: FipsNative.parseIdentity(FipsNative.generateIdentity())
            ?.also { fips.saveIdentity(it) }

    /** Start the mesh if an identity and peers exist and VPN consent is
     *  already granted (no UI surprises). */
    suspend fun autoStartIfReady(context: Context) {
        val ready = withContext(Dispatchers.IO) {
            if (!FipsNative.available) return@withContext false
            val fips = FipsPreferences(context)
            // All three must hold. This path never raises consentNeeded, so missing consent stays
            // silent here.
            fips.identity() != null &&
                fips.hasPeers() &&
                VpnService.prepare(context) == null
        }
        if (ready) startService(context)
    }

    fun startService(context: Context) {
        if (!FipsNative.available) return
        val intent = Intent(context, ArchyVpnService::class.java)
        context.startForegroundService(intent)
    }

    /**
     * Marks the peer set as changed and starts the mesh if VPN consent
     * already exists; otherwise signals that consent is needed.
     */
    fun requestMeshRestart(context: Context) {
        if (!FipsNative.available) return
        // Set before starting so a loop that is already running also rebuilds.
        peersDirty = true
        if (VpnService.prepare(context) == null) {
            startService(context)
        } else {
            _consentNeeded.value = true
        }
    }

    fun stopService(context: Context) {
        if (!FipsNative.available) return
        val intent = Intent(context, ArchyVpnService::class.java)
            .setAction(ArchyVpnService.ACTION_STOP)
        // Stop travels as an action on the same service intent, so the service itself handles
        // shutdown.
        context.startService(intent)
    }

    /** Set when the peer set changes and the mesh should rebuild. */
    @Volatile
    var peersDirty: Boolean = false
}
