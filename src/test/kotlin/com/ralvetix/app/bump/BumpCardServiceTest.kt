/*
 * Tests BumpCardService, the card side of an NFC bump, by playing the reader's APDU sequence
 * against it in-process and checking which invite each side ends up with. A long local name makes
 * the served invite span several chunks.
 */
package com.ralvetix.app.bump

import android.os.SystemClock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BumpCardServiceTest {
    private val local = BumpInvite("did:local", "pk-local", "n-local", "Local " + "x".repeat(250))
    private var received: BumpInvite? = null
    private var rejected: Exception? = null

    /** Plays BumpNfc's reader side against the card service; returns the invite the card served. */
    private fun bump(peer: BumpInvite): ByteArray {
        // The shared session is set before the service is built: its exchange holds the local
        // invite and callbacks that record a rejection or a received peer, and it expires two
        // minutes out.
        BumpNfcSession.exchange = BumpExchange(local, { rejected = it }) { received = it }
        BumpNfcSession.expiresAt = SystemClock.elapsedRealtime() + 120_000
        val card = Robolectric.buildService(BumpCardService::class.java).create().get()
        fun send(apdu: ByteArray) = BumpExchange.payload(card.processCommandApdu(apdu, null))
        val header = send(BumpExchange.SELECT)
        // The SELECT reply starts with a big-endian payload length, e.g. 0x01 0x2C gives 300.
        val size = ((header[0].toInt() and 255) shl 8) or (header[1].toInt() and 255)
        var served = ByteArray(0)
        // Reads with instruction 0x10 at growing offsets until that length is in, each chunk at
        // most 224 bytes.
        while (served.size < size) served += send(BumpExchange.command(0x10, served.size)).also { assertTrue(it.size <= 224) }
        val sent = peer.encode()
        // Writes the peer's encoding with 0x20 in 224-byte slices at their offsets; 0x30 with the
        // total size then ends the transfer, after which the session must be busy into the future.
        for (offset in sent.indices step 224) send(BumpExchange.command(0x20, offset, sent.copyOfRange(offset, minOf(offset + 224, sent.size))))
        send(BumpExchange.command(0x30, sent.size))
        assertTrue(BumpNfcSession.busyUntil > SystemClock.elapsedRealtime())
        return served
    }

    @Test fun servesLocalInviteInChunksAndReceivesPeer() {
        val peer = BumpInvite("did:peer", "pk-peer", "n-peer", "Peer " + "y".repeat(300))
        assertArrayEquals(local.encode(), bump(peer))
        assertEquals(peer, received)
        assertNull(rejected)
    }

    @Test fun rejectsPeerOfTheSameNode() {
        // The same did with a different key and name counts as the same node.
        bump(BumpInvite(local.did, "pk-other", "n-other", "Twin"))
        assertEquals(BumpSameNodeException().message, rejected?.message)
        assertNull(received)
    }

    @Test fun badInvitesAndStatusWordsThrow() {
        // Each must fail to parse: text that is not JSON, JSON missing fields, and an invite with
        // a 4100-character name.
        val tooLong = BumpInvite("d", "p", "n", "x".repeat(4100)).encode()
        for (bad in listOf("not json".toByteArray(), """{"did":"d","pubkey":"p"}""".toByteArray(), tooLong))
            assertThrows(Exception::class.java) { BumpInvite.parse(bad) }
        // payload must throw when a reply ends in status word 6F00.
        assertThrows(Exception::class.java) { BumpExchange.payload(byteArrayOf(1, 0x6F, 0x00)) }
    }
}
