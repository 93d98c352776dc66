/*
 * Starts the FlareServer object on ::1 and sends it hellos through FlareClient, checking that
 * onHello receives each sender as a PartyPeer. The server is stopped after each test because its
 * state lives on an object.
 */
package com.ralvetix.app.fips

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlareServerTest {
    @After fun stop() = FlareServer.stop()

    // A scanned phone's hello, as ScanResultHandler sends it, reaches onHello as that phone's PartyPeer.
    @Test fun helloHandsThePeerOn() {
        val heard = mutableListOf<PartyPeer>()
        FlareServer.start(ApplicationProvider.getApplicationContext(), "::1", "npub1me", "Me")
        // The handler is set after start, and the hellos below are sent after that.
        FlareServer.onHello = { heard += it }
        val me = PartyPeer("npub1me", "::1", "Me")
        assertTrue(FlareClient.sendHello(me, "npub1ann", "Ann", "fd00::a", "127.0.0.1", PartyQr.PARTY_UDP_PORT))
        // Bo sends no IP, so he arrives with an empty address and port 0 even though a port was
        // passed.
        assertTrue(FlareClient.sendHello(me, "npub1bo", "Bo", "fd00::b", null, PartyQr.PARTY_UDP_PORT))
        assertEquals(
            listOf(PartyPeer("npub1ann", "fd00::a", "Ann", "127.0.0.1", 2121), PartyPeer("npub1bo", "fd00::b", "Bo", "", 0)),
            heard,
        )
    }
}
