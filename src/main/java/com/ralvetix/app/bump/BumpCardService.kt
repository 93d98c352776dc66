/*
 * Answers the reader phone's APDUs for the exchange armed in BumpNfcSession, using the framing in
 * BumpExchange. A SELECT encodes the local invite into sent and clears received. 0x10 commands
 * then read sent in chunks, 0x20 commands append the peer's invite to received, and 0x30 parses it
 * and hands it to the exchange's callbacks. Any failed check or short APDU throws and becomes
 * FAILED, so the reader sees one refusal and must begin again with a SELECT.
 */
package com.ralvetix.app.bump

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.SystemClock

/**
 * The card side of Bump: answers BumpNfc's reader loop on the other phone with the framing of
 * BumpExchange, for the exchange armed in BumpNfcSession.
 */
class BumpCardService : HostApduService() {
    private var sent = ByteArray(0)
    private var received = ByteArray(0)

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        val exchange = BumpNfcSession.exchange
        // With no armed exchange, or once expiresAt has passed, every command is refused,
        // including SELECT.
        if (exchange == null || SystemClock.elapsedRealtime() >= BumpNfcSession.expiresAt) return FAILED
        // A reader is talking: BumpNfc stays in card mode rather than start reading.
        BumpNfcSession.busyUntil = SystemClock.elapsedRealtime() + 1_500
        return try {
            answer(exchange, apdu)
        } catch (error: Exception) {
            FAILED
        }
    }

    private fun answer(exchange: BumpExchange, apdu: ByteArray): ByteArray {
        val ins = apdu[1].toInt() and 255
        if (ins == 0xA4) {
            sent = exchange.local.encode()
            received = ByteArray(0)
            return byteArrayOf((sent.size shr 8).toByte(), sent.size.toByte()) + BumpExchange.OK
        }
        // P1-P2 is a big-endian offset: P1 0x01 and P2 0x20 give 288, which is where a second
        // chunk starts after a first one of 288 bytes.
        val offset = ((apdu[2].toInt() and 255) shl 8) or (apdu[3].toInt() and 255)
        when (ins) {
            0x10 -> {
                require(offset < sent.size)
                return sent.copyOfRange(offset, minOf(offset + 224, sent.size)) + BumpExchange.OK
            }
            0x20 -> {
                val length = apdu[4].toInt() and 255
                // Chunks must arrive in order with no gap or overlap, because each offset must
                // equal what is already held. The running total stays within the 4096 bytes that
                // BumpInvite.parse accepts.
                require(offset == received.size && length in 1..224 && offset + length <= 4096)
                received += apdu.copyOfRange(5, 5 + length)
                return BumpExchange.OK
            }
            0x30 -> {
                require(offset == received.size)
                val peer = BumpInvite.parse(received)
                val local = exchange.local
                // An invite carrying this phone's own nonce fails the commit with FAILED and
                // reaches neither callback.
                require(peer.nonce != local.nonce)
                if (peer.did == local.did || peer.pubkey == local.pubkey) exchange.onReject(BumpSameNodeException())
                else exchange.onReceive(peer)
                return BumpExchange.OK
            }
        }
        return FAILED
    }

    override fun onDeactivated(reason: Int) {
        // Losing the field drops any half-written upload. sent is kept until the next SELECT
        // rebuilds it.
        received = ByteArray(0)
    }

    private companion object {
        /** 6F 00: no precise diagnosis. */
        val FAILED = byteArrayOf(0x6F, 0x00)
    }
}
