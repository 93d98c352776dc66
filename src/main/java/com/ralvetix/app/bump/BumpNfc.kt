/*
 * Swaps BumpInvite records between two phones over NFC by switching each phone between host card
 * emulation and reader mode at random intervals, so one side reads while the other listens.
 * exchange arms a session in the shared BumpNfcSession for BumpCardService and then loops until a
 * peer invite arrives, 120 seconds pass, or stop is called. A generation counter ties every
 * callback to one exchange call, so callbacks from an older session are ignored. receive and
 * reject settle the shared deferred at most once, and hold and stop return the adapter to a quiet
 * state.
 */
package com.ralvetix.app.bump

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class BumpNfc(private val activity: Activity) {
    private val adapter = NfcAdapter.getDefaultAdapter(activity)
    /**
     * Raised by each exchange and by stop; every callback compares the session value it captured
     * against it.
     */
    private val generation = AtomicLong()

    @Volatile
    private var active = false

    @Volatile
    private var connection: IsoDep? = null
    fun available() = adapter != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
    fun enabled() = adapter?.isEnabled == true

    /**
     * On API 35 and later both polling and listening are turned off; on older releases a reader
     * mode with an empty callback is enabled, which keeps the activity from acting as a card.
     */
    fun hold() {
        val nfc = adapter ?: return
        if (!nfc.isEnabled) return
        nfc.disableReaderMode(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) nfc.setDiscoveryTechnology(activity, NfcAdapter.FLAG_READER_DISABLE, NfcAdapter.FLAG_LISTEN_DISABLE)
        else nfc.enableReaderMode(activity, {}, READER_FLAGS, null)
    }

    /**
     * Listens only as a passive NFC-A card so that a peer in reader mode can reach
     * BumpCardService; below API 35 it only leaves reader mode.
     */
    private fun cardWindow(nfc: NfcAdapter) {
        nfc.disableReaderMode(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) nfc.setDiscoveryTechnology(activity, NfcAdapter.FLAG_READER_DISABLE, NfcAdapter.FLAG_LISTEN_NFC_PASSIVE_A)
    }

    suspend fun exchange(local: BumpInvite): BumpInvite = withContext(Dispatchers.Main.immediate) {
        if (!available() || !enabled()) error("Turn on NFC to bump phones")
        val nfc = requireNotNull(adapter)
        val card = CardEmulation.getInstance(nfc)
        val result = CompletableDeferred<BumpInvite>()
        val session = generation.incrementAndGet()
        val completed = AtomicBoolean(false)
        val reading = AtomicBoolean(false)
        active = true
        Log.d("BumpNfc", "Exchange armed")
        // The card side reports through these lambdas, which carry this call's session so that
        // they go stale once a newer session starts.
        BumpNfcSession.exchange = BumpExchange(local, { failure -> reject(session, completed, result, failure) }) { peer -> receive(session, completed, result, peer) }
        BumpNfcSession.expiresAt = SystemClock.elapsedRealtime() + 120_000
        try {
            cardWindow(nfc)
            if (!card.setPreferredService(activity, ComponentName(activity, BumpCardService::class.java))) error("NFC could not activate Bump. Close and reopen it.")
            // Alternate between card emulation and reader mode at random intervals until a peer is exchanged or the session ends
            while (active && generation.get() == session && !completed.get() && SystemClock.elapsedRealtime() < BumpNfcSession.expiresAt) {
                // Random lengths keep two phones running this same loop from staying in matching
                // modes.
                delay(Random.nextLong(650, 1500))
                if (!active || generation.get() != session || completed.get()) break
                // While busyUntil lies in the future the card side is mid-transaction, so this
                // turn skips reader mode and keeps listening.
                if (SystemClock.elapsedRealtime() < BumpNfcSession.busyUntil) continue
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) nfc.resetDiscoveryTechnology(activity)
                nfc.enableReaderMode(activity, { tag ->
                    if (!active || generation.get() != session || !reading.compareAndSet(false, true)) return@enableReaderMode
                    var iso: IsoDep? = null
                    try {
                        iso = IsoDep.get(tag) ?: return@enableReaderMode
                        if (!active || generation.get() != session) return@enableReaderMode
                        connection = iso
                        iso.connect()
                        Log.d("BumpNfc", "ISO-DEP connected")
                        iso.timeout = 1500
                        // The peer answers SELECT with its invite length as two big-endian bytes
                        val header = BumpExchange.payload(iso.transceive(BumpExchange.SELECT))
                        require(header.size == 2)
                        // For example, header bytes 0x01 0x2C give 256 + 44 = 300.
                        val size = ((header[0].toInt() and 255) shl 8) or (header[1].toInt() and 255)
                        require(size in 1..4096)
                        var bytes = ByteArray(0)
                        while (bytes.size < size) {
                            // Command 0x10 asks for data starting at the current offset; a
                            // 300-byte invite arrives as 224 bytes and then 76.
                            val chunk = BumpExchange.payload(iso.transceive(BumpExchange.command(0x10, bytes.size)))
                            require(chunk.isNotEmpty() && chunk.size <= 224 && bytes.size + chunk.size <= size)
                            bytes += chunk
                        }
                        val peer = BumpInvite.parse(bytes)
                        val sent = local.encode()
                        var offset = 0
                        // The local invite goes out in chunks of up to 224 bytes with command 0x20
                        // and the chunk's offset.
                        while (offset < sent.size) {
                            val end = minOf(offset + 224, sent.size)
                            val chunk = sent.copyOfRange(offset, end)
                            BumpExchange.payload(iso.transceive(BumpExchange.command(0x20, offset, chunk)))
                            offset += chunk.size
                        }
                        // Command 0x30 with the total length ends the transfer.
                        BumpExchange.payload(iso.transceive(BumpExchange.command(0x30, sent.size)))
                        // These checks come after our invite has already been sent, so the peer
                        // receives it even when this side rejects the pair.
                        if (peer.did == local.did || peer.pubkey == local.pubkey) throw BumpSameNodeException()
                        require(peer.nonce != local.nonce)
                        receive(session, completed, result, peer)
                    } catch (same: BumpSameNodeException) {
                        reject(session, completed, result, same)
                    } catch (error: Exception) {
                        Log.d("BumpNfc", "Exchange interrupted: ${error.javaClass.simpleName}")
                    } finally {
                        runCatching { iso?.close() }
                        if (connection == iso) connection = null
                        reading.set(false)
                    }
                }, READER_FLAGS, null)
                delay(Random.nextLong(650, 1500))
                // Leaving reader mode must wait until any tag still being handled has finished.
                while (reading.get()) delay(100)
                cardWindow(nfc)
            }
            // Any exit without completion ends here, including a timeout or a call to stop.
            if (!completed.get()) error("No phone found. Open Bump on both phones and try again.")
            result.await()
        } finally {
            // Cleanup is skipped when stop or a newer exchange has already taken over the session.
            if (generation.get() == session) {
                active = false
                BumpNfcSession.clear()
                runCatching { hold() }
            }
        }
    }

    /**
     * Raising the generation turns every pending callback stale, and closing the connection breaks
     * off any transceive that is in progress.
     */
    fun stop() {
        generation.incrementAndGet()
        active = false
        Log.d("BumpNfc", "Exchange stopped")
        BumpNfcSession.clear()
        runCatching { connection?.close() }
        runCatching { adapter?.disableReaderMode(activity) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) runCatching { adapter?.resetDiscoveryTechnology(activity) }
        runCatching { adapter?.let { CardEmulation.getInstance(it).unsetPreferredService(activity) } }
    }

    private fun receive(session: Long, completed: AtomicBoolean, result: CompletableDeferred<BumpInvite>, peer: BumpInvite) {
        // The first of receive or reject to win this compareAndSet settles the result, and any
        // later call does nothing.
        if (!active || generation.get() != session || !completed.compareAndSet(false, true)) return
        Log.d("BumpNfc", "Invitation exchange complete")
        result.complete(peer)
    }

    private fun reject(session: Long, completed: AtomicBoolean, result: CompletableDeferred<BumpInvite>, failure: Exception) {
        if (!active || generation.get() != session || !completed.compareAndSet(false, true)) return
        Log.d("BumpNfc", "Exchange rejected: ${failure.javaClass.simpleName}")
        result.completeExceptionally(failure)
    }

    private companion object {
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
    }
}
