/*
 * Round-trips party QR codes through PartyQr.build and parse, and checks that each altered code
 * parses to null.
 */
package com.ralvetix.app.fips

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartyQrTest {
    private val npub = "npub1phone"
    private val ula = "fd00::5"

    @Test fun buildParseRoundTrip() {
        val peer = PartyPeer(npub, ula, "Ana's phone & co", "127.0.0.1", PartyQr.PARTY_UDP_PORT)
        // The apostrophe and ampersand in the name come back intact, so build must encode the name
        // in the query.
        assertEquals(peer, PartyQr.parse(PartyQr.build(npub, ula, peer.name, "127.0.0.1", PartyQr.PARTY_UDP_PORT)))
        // No address: ip and port are left out together and read back as "" and 0; a blank name reads as "Phone".
        for (qr in listOf(PartyQr.build(npub, ula, " ", null, 2121), PartyQr.build(npub, ula, "", "127.0.0.1", 0))) {
            // Either a null IP or a zero port drops both fields from the code.
            assertFalse(qr, "ip=" in qr || "port=" in qr)
            assertEquals(PartyPeer(npub, ula, "Phone"), PartyQr.parse(qr))
        }
    }

    @Test fun rejections() {
        val good = PartyQr.build(npub, ula, "Ana", null, 0)
        // Each change breaks exactly one rule: the scheme, the // form, the party host, version 1,
        // an npub1 key or an fd ULA prefix. The string doubles as the assertion message.
        listOf(
            good.replace("archipelago://", "https://"),
            good.replace("archipelago://", "archipelago:"),
            good.replace("//party", "//pair"),
            good.replace("v=1", "v=2"),
            good.replace("v=1", "v=x"),
            good.replace("npub1", "nsec1"),
            good.replace("ula=fd", "ula=fe"),
        ).forEach { assertNull(it, PartyQr.parse(it)) }
    }
}
