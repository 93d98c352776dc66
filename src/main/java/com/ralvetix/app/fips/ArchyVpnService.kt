package com.ralvetix.app.fips

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log

import com.ralvetix.app.MainActivity
import com.ralvetix.app.R
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.network.probeTcpOrigin

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Brings up the FIPS mesh tunnel (ULA address + fd00::/8 route) and keeps
 * it connected across changes of the underlying network.
 */
class ArchyVpnService : VpnService() {

    companion object {
        const val ACTION_STOP = "com.ralvetix.app.fips.STOP"
        private const val CHANNEL_ID = "archy_mesh"
        private const val NOTIFICATION_ID = 4841
        private const val TAG = "ArchyVpnService"
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tunnel: ParcelFileDescriptor? = null
    private var warmerJob: Job? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var handoffKickJob: Job? = null
    private var activePeersJson: String? = null
    private var selectedUplinkBefore = false
    /**
     * Written from connectivity callbacks and read from IO coroutines.
     */
    @Volatile private var currentUnderlying: Network? = null
    @Volatile private var shuttingDown = false

    private val usbController by lazy { UsbMeshController(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return START_NOT_STICKY
        }
        // shuttingDown is never reset, so this instance will not start the mesh again after a
        // shutdown.
        if (shuttingDown) return START_NOT_STICKY
        startForeground(NOTIFICATION_ID, buildNotification())
        // START_STICKY may re-deliver a null intent; a repeated start keeps
        // an already running mesh.
        scope.launch {
            meshStartMutex.withLock { startMesh() }
        }
        return START_STICKY
    }

    /**
     * Serializes full starts with handoff link restarts so both never call FipsNative.start at
     * once.
     */
    private val meshStartMutex = Mutex()

    private suspend fun startMesh() {
        if (!FipsNative.available) {
            // Native mesh library unavailable — nothing to run.
            shutdown()
            return
        }
        val prefs = FipsPreferences(this)
        val id = FipsManager.ensureIdentity(prefs)
        val peersJson = prefs.combinedPeersJson()
        // "[]" means no peers are configured.
        if (id == null || peersJson == "[]") {
            Log.w(TAG, "mesh not configured — stopping")
            shutdown()
            return
        }

        // Listen for inbound mesh peers only while the user has a watch-party
        // open; otherwise stay connect-only (outbound-only).
        val listenPort = if (prefs.partyListen()) PartyQr.PARTY_UDP_PORT else 0

        // Already running with the same peers: keep the sessions instead of
        // re-issuing start().
        if (FipsNative.isRunning() && !FipsManager.peersDirty) {
            Log.i(TAG, "mesh already running — keeping warm sessions")
            startSessionWarmer()
            registerNetworkHandoff()
            usbController.start(FipsNative.usbGeneration())
            return
        }
        // The peer set changed (or FIPS stopped): restart the mesh with the
        // current peers.
        val udpPeersJson = resolveUdpPeerAddresses(peersJson)
        // Cleared before the restart, so a peer change flagged while start() runs stays set for
        // the next start.
        FipsManager.peersDirty = false
        // USB stays paused across stop/start and resumes with the new generation.
        usbController.pause()
        if (FipsNative.isRunning()) FipsNative.stop()

        val pfd = try {
            val builder = Builder()
                .setSession("Archipelago Mesh")
                .setMtu(1280)
                // Our ULA, /128: only fd00::/8 is routed into the tunnel.
                .addAddress(id.address, 128)
                .addRoute("fd00::", 8)
                .allowFamily(OsConstants.AF_INET)
                .allowBypass()
            // setMetered needs API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "VPN establish failed", e)
            null
        } ?: run {
            shutdown()
            return
        }
        // The old tunnel is closed only after its replacement exists.
        tunnel?.close()
        tunnel = pfd
        activePeersJson = udpPeersJson

        // The detached dup is handed over to FIPS.
        val fd = ParcelFileDescriptor.dup(pfd.fileDescriptor).detachFd()
        val result = FipsNative.start(id.secret, udpPeersJson, fd, listenPort)
        // Checked after start() returns because shutdown() can run on another thread meanwhile;
        // without it a mesh could keep running after the tunnel was closed.
        if (shuttingDown) {
            // shutdown() ran while start() was in progress.
            FipsNative.stop()
            return
        }
        Log.i(TAG, "mesh start: $result (listen=$listenPort)")

        // A result holding an "error" key means the mesh did not come up.
        if (result.contains("\"error\"")) { shutdown(); return }
        usbController.start(FipsNative.usbGeneration())
        // Bind the fresh sockets to the uplink already selected.
        currentUnderlying?.let(::bindTransportSockets)
        startSessionWarmer()
        registerNetworkHandoff()

        // Flare listener: remember inbound watch-party peers.
        val partyName = prefs.partyName()
        FlareServer.start(this, id.address, id.npub, partyName)
        // Replaces the handler set by earlier starts.
        FlareServer.onHello = { peer ->
            scope.launch {
                prefs.upsertPartyPeer(peer)
                // Restart the mesh so the new peer is picked up.
                FipsManager.requestMeshRestart(this@ArchyVpnService)
            }
        }
    }

    /**
     * Keeps FIPS sessions warm so the first user request into a peer finds
     * an established session. Re-reads the mesh-server set on every pass.
     */
    private fun startSessionWarmer() {
        warmerJob?.cancel()
        warmerJob = scope.launch {
            val serverPrefs = ServerPreferences(this@ArchyVpnService)
            val fipsPrefs = FipsPreferences(this@ArchyVpnService)
            // Two-speed: every 5s for the first minute, then once a minute.
            var round = 0
            // The loop ends when FIPS stops; a handoff starts a new warmer afterward.
            while (isActive && FipsNative.isRunning()) {
                val targets = try {
                    val servers = serverPrefs.savedServers.first()
                        .mapNotNull { it.meshIp.takeIf(String::isNotBlank) }
                        .map { it to 80 }
                    // Watch-party peers: warm a flare session to each.
                    servers + fipsPrefs.partyPeers().map { it.ula to PartyQr.FLARE_PORT }
                } catch (e: Exception) { emptyList() }
                    .distinct()
                if (round == 0) Log.i(TAG, "session warmer: ${targets.map { it.first }}")
                // Probes run in parallel, each capped at 5 s, and all finish before the delay, so
                // a pass takes at most about 5 s plus the wait.
                targets.map { (ula, port) ->
                    launch {
                        // Probe the peer over the mesh to keep its session warm.
                        val bracketed = ula.removeSurrounding("[", "]")
                        probeTcpOrigin("http://[$bracketed]:$port", 5_000)
                    }
                }.forEach { it.join() }
                round += 1
                // round becomes 1 after the first pass, so rounds 1 to 11 wait 5 s and round 12
                // onward waits 60 s: about a minute of fast passes.
                delay(if (round < 12) 5_000L else 60_000L)
            }
        }
    }

    private fun registerNetworkHandoff() {
        // Registers only once; unregisterNetworkHandoff resets it.
        if (networkCallback != null) return
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        connectivityManager = manager
        // Track the non-VPN internet uplink underneath the tunnel.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handoffTo(network)
            }

            override fun onLost(network: Network) {
                // Losing a network that is not the current uplink changes nothing.
                if (network == currentUnderlying) {
                    currentUnderlying = null
                    // Clearing the underlying networks makes the system follow its default network
                    // again.
                    runCatching { setUnderlyingNetworks(null) }
                }
            }
        }
        networkCallback = callback
        // requestNetwork also asks the system to keep such a network up while the callback is
        // held.
        runCatching { manager.requestNetwork(request, callback) }
            .onFailure {
                networkCallback = null
                Log.e(TAG, "Could not register mesh uplink monitoring", it)
            }
    }

    private fun handoffTo(network: Network) {
        val changed = network != currentUnderlying
        // Only replace links that belonged to an earlier uplink; the first
        // selection follows a fresh start.
        val replaceStaleLinks = changed && selectedUplinkBefore
        selectedUplinkBefore = true
        currentUnderlying = network
        runCatching { setUnderlyingNetworks(arrayOf(network)) }
        // Bind the current transport sockets to the new uplink.
        bindTransportSockets(network)
        if (changed && FipsNative.isRunning()) {
            Log.i(TAG, "network handoff → re-homing mesh on new default network")
            // Rapid changes collapse into one restart: each new network cancels the pending kick,
            // and only the last one survives the 500 ms wait.
            handoffKickJob?.cancel()
            handoffKickJob = scope.launch {
                // Let the new network settle, then restart the links under
                // the mesh start lock.
                delay(500)
                meshStartMutex.withLock {
                    // A kick whose network has since been replaced or lost does nothing; only the
                    // latest uplink restarts links.
                    if (!shuttingDown && currentUnderlying == network) {
                        if (replaceStaleLinks) {
                            runCatching { restartLinksOnUplink(network) }
                                .onFailure {
                                    // A cancelled kick (a newer handoff or shutdown) must not
                                    // count as a recovery failure and shut the service down.
                                    if (it is CancellationException) throw it

                                    if (!shuttingDown) {
                                        Log.e(TAG, "Mesh uplink recovery failed", it)
                                        shutdown()
                                    }
                                }
                        }
                        if (FipsNative.isRunning()) startSessionWarmer()
                    }
                }
            }
        }
    }

    /**
     * Reuses the existing tunnel and the addresses resolved at the last full start; the VPN
     * interface is not rebuilt.
     */
    private suspend fun restartLinksOnUplink(network: Network) {
        val currentTunnel = tunnel ?: return
        val peersJson = activePeersJson ?: return
        val prefs = FipsPreferences(this)
        val id = FipsManager.ensureIdentity(prefs) ?: return
        val listenPort = if (prefs.partyListen()) PartyQr.PARTY_UDP_PORT else 0

        // The warmer would stop once FIPS is down; the handoff kick starts it again afterward.
        warmerJob?.cancel()
        // A newer handoff may have cancelled this one; validate the uplink
        // immediately before touching the mesh.
        currentCoroutineContext().ensureActive()
        if (shuttingDown || currentUnderlying != network) return

        val restartStarted = SystemClock.elapsedRealtime()
        usbController.pause()
        // FIPS takes ownership of the detached fd, so every start gets its own dup while the
        // service keeps the tunnel descriptor.
        val fd = ParcelFileDescriptor.dup(currentTunnel.fileDescriptor).detachFd()
        val result = FipsNative.start(id.secret, peersJson, fd, listenPort)
        if (shuttingDown) {
            FipsNative.stop()
            return
        }
        if (result.contains("\"error\"")) {
            Log.e(TAG, "Could not restart mesh links after uplink change: $result")
            shutdown()
            return
        }
        // Reads currentUnderlying again, since the uplink may have changed while start() ran.
        currentUnderlying?.let(::bindTransportSockets)
        usbController.start(FipsNative.usbGeneration())
        val elapsedMs = SystemClock.elapsedRealtime() - restartStarted
        Log.i(TAG, "mesh links restarted in ${elapsedMs}ms; uplink current=${currentUnderlying == network}")
    }

    /**
     * Protects FIPS' UDP transport sockets from the VPN and binds them to
     * the given uplink.
     */
    private fun bindTransportSockets(network: Network) {
        if (!FipsNative.available) return
        FipsNative.duplicateUdpSockets().forEach { socketFd ->
            runCatching {
                // use() closes the adopted descriptor after binding.
                ParcelFileDescriptor.adoptFd(socketFd).use { socket ->
                    check(protect(socket.fd)) {
                        "Could not protect FIPS UDP socket"
                    }
                    network.bindSocket(socket.fileDescriptor)
                }
            }.onFailure {
                Log.w(TAG, "Could not bind FIPS UDP to uplink", it)
            }
        }
    }

    private fun unregisterNetworkHandoff() {
        handoffKickJob?.cancel()
        handoffKickJob = null
        val manager = connectivityManager
        val callback = networkCallback
        if (manager != null && callback != null) {
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        connectivityManager = null
        currentUnderlying = null
        selectedUplinkBefore = false
    }

    private fun shutdown() {
        // Set first so starts already in progress stop the mesh themselves.
        shuttingDown = true
        usbController.close()
        warmerJob?.cancel()
        unregisterNetworkHandoff()
        FlareServer.stop()
        FipsNative.stop()
        tunnel?.close()
        tunnel = null
        activePeersJson = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        shuttingDown = true
        usbController.close()
        unregisterNetworkHandoff()
        FlareServer.stop()
        FipsNative.stop()
        tunnel?.close()
        tunnel = null
        activePeersJson = null
        // Cancels the warmer and any pending kick along with all other work.
        scope.cancel()
        super.onDestroy()
    }

    override fun onRevoke() {
        // VPN permission was revoked. Stop cleanly.
        shutdown()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL_ID, "Mesh connection", NotificationManager.IMPORTANCE_MIN,
            )
        channel.description = "Keeps the node reachable from anywhere"
        nm?.createNotificationChannel(channel)
        // FLAG_IMMUTABLE is required on API 31 and later.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Connected to your Archipelago")
            .setContentText("Secure mesh link active")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}
