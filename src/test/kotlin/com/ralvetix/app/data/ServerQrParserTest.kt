/*
 * Feeds raw pairing-code strings to ServerQrParser and compares whole PairResult values. One full
 * code shows how the URL, token, FIPS fields and anchor list map into a ServerEntry and a
 * FipsPairInfo. A list of malformed codes must each give Invalid, and a higher major version gives
 * UnsupportedVersion.
 */
package com.ralvetix.app.data

import com.ralvetix.app.fips.AnchorPeer
import com.ralvetix.app.fips.FipsPairInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerQrParserTest {

    @Test fun fullCodeWithFipsBlockAndAnchors() {
        // Only npub1a and npub1e survive out of these six anchors. Anchors lacking an npub, a
        // port, or a tcp or udp transport are dropped, and "TCP" is lowercased.
        val anchors = listOf(
            "npub1a@127.0.0.1:443/TCP", "@127.0.0.1:1/udp", "npub1b@noport/udp",
            "npub1c@h.example:1/quic", "npub1d@h.example:2", "npub1e@h.example:2121/udp",
        ).joinToString(",")
        // The surrounding spaces are trimmed and v=1.4 is accepted. The empty pw gives way to tok,
        // and fudp=x still ends up as 2121.
        val raw = " archipelago://pair?v=1.4&url=https://node.example:8443/&pw=&tok=secret&name=Home" +
            "&fnpub=npub1node&fhost=node.fips&fip=fd00::1&fudp=x&fanchors=$anchors "
        // Host and port 8443 come from the url rather than from fhost, and https sets the boolean
        // to true.
        val fips = FipsPairInfo(
            "npub1node", "fd00::1", "node.example", 2121, 8443,
            listOf(AnchorPeer("npub1a", "127.0.0.1:443", "tcp"), AnchorPeer("npub1e", "h.example:2121", "udp")),
        )
        // In the second code, the upper-case scheme and host still match, and the url has no port,
        // so the entry keeps ServerEntry's default.
        assertEquals(
            PairResult.Success(ServerEntry("node.example", true, "8443", "secret", "Home", "fd00::1", "npub1node"), fips),
            ServerQrParser.parse(raw),
        )
        // Without fhost there is no FIPS block, and no mesh identity on the entry.
        assertEquals(
            PairResult.Success(ServerEntry("localhost", false, password = "pw")),
            ServerQrParser.parse("ARCHIPELAGO://PAIR?v=1&url=http://localhost&pw=pw&fnpub=npub1node"),
        )
    }

    @Test fun invalidCodesAreRejected() {
        // Each code doubles as its own assertion message, so a failure names the case.
        listOf(
            "https://pair?v=1&url=http://localhost",
            "archipelago:pair?v=1&url=http://localhost",
            "archipelago://party?v=1&url=http://localhost",
            "archipelago://pair?url=http://localhost",
            "archipelago://pair?v=v1&url=http://localhost",
            "archipelago://pair?v=1",
            "archipelago://pair?v=1&url=localhost",
            "archipelago://pair?v=1&url=ftp://localhost",
            "archipelago://pair?v=1&url=http://",
        ).forEach { assertEquals(it, PairResult.Invalid, ServerQrParser.parse(it)) }
    }

    @Test fun newerMajorIsUnsupportedEvenWithoutOtherFields() {
        // The version is checked before url, which is absent here.
        assertEquals(PairResult.UnsupportedVersion, ServerQrParser.parse("archipelago://pair?v=2.0"))
    }
}
