/*
 * Checks the peer JSON that FipsPreferences builds. Stored peers are merged in, the paired node is
 * upserted with its direct addresses and anchors, party phones are added, and the fixed public
 * anchors are appended. Tests compare a one-line summary per peer, which pins order, alias and
 * each address's transport and priority together. The store is cleared before each test.
 */
package com.ralvetix.app.fips

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FipsPreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = FipsPreferences(context)
    /**
     * pub1 and pub2 are the npubs of the first two public anchors, and .second holds each one's
     * address.
     */
    private val pub1 = PUBLIC_FIPS_ANCHORS[0].first
    private val pub2 = PUBLIC_FIPS_ANCHORS[1].first

    @Before fun clear() = runBlocking { context.fipsDataStore.edit { it.clear() }; Unit }

    /** One line per peer: "npub alias addr/transport/priority ...". */
    private fun summary(json: String): List<String> = JSONArray(json).let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A peer with no addresses gives an empty string here, leaving just "npub alias".
            val addrs = o.getJSONArray("addresses").let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }
                    .joinToString("") { " ${it.getString("addr")}/${it.getString("transport")}/${it.getInt("priority")}" }
            }
            "${o.getString("npub")} ${o.getString("alias")}$addrs"
        }
    }

    @Test fun upsertNodePeerOrdersNodeThenAnchors() = runBlocking {
        // The upsert knows nothing about npub1kept, and pub2 already sits in the list under a
        // stale alias.
        prefs.mergePeersJson("""[{"npub":"npub1kept","alias":"k","addresses":[]},{"npub":"$pub2","alias":"old","addresses":[]}]""")
        val anchors = listOf(
            AnchorPeer("npub1mesh", "relay.example:443", "tcp"),
            AnchorPeer("npub1node", "self.example:1", "udp"),
            AnchorPeer("npub1hidden", "m.fips:1", "udp"),
            AnchorPeer(ARCHY_ANCHOR_NPUB, "localhost:9", "tcp"),
        )
        // "My Node!" becomes the alias "my-node".
        prefs.upsertNodePeer(FipsPairInfo("npub1node", "fd00::1", "node.example", 2121, 8443, anchors), "My Node!")
        // Kept peers come first. Next is the node at udp 2121 (priority 10) and tcp 8443 (priority
        // 20), then the anchors at 30, then the public anchors at 50 and 60. The node's own npub
        // and the .fips-host anchor are left out, and pub2's old entry is replaced at the end.
        assertEquals(
            listOf(
                "npub1kept k",
                "npub1node my-node node.example:2121/udp/10 node.example:8443/tcp/20",
                "npub1mesh mesh-anchor relay.example:443/tcp/30",
                "$ARCHY_ANCHOR_NPUB mesh-anchor localhost:9/tcp/30",
                "$pub1 fips-network-anchor-1 ${PUBLIC_FIPS_ANCHORS[0].second}/tcp/50",
                "$pub2 fips-network-anchor-2 ${PUBLIC_FIPS_ANCHORS[1].second}/tcp/60",
            ),
            summary(prefs.peersJson()),
        )
        // A .fips host gets no direct address; pairing an anchor itself leaves it out of the anchor list.
        prefs.upsertNodePeer(FipsPairInfo(pub1, "", "node.fips", 2121, 8443), "")
        // pub1 now sits after npub1mesh and before the Archipelago anchor, and the peers added
        // earlier keep their places.
        assertEquals(
            listOf("npub1kept", "npub1node", "npub1mesh", pub1, ARCHY_ANCHOR_NPUB, pub2),
            summary(prefs.peersJson()).map { it.substringBefore(' ') },
        )
        // A blank name gives the alias "archipelago", and a .fips host leaves the entry with no
        // addresses.
        assertEquals("$pub1 archipelago", summary(prefs.peersJson())[3])
    }

    @Test fun combinedPeersJsonAddsPartyPhonesThenAnchors() = runBlocking {
        // With nothing stored, the combined JSON is an empty array, with no public anchors either.
        assertEquals("[]", prefs.combinedPeersJson())
        prefs.upsertPartyPeer(PartyPeer("npub1ana", "fd00::2", "Ana Phone", "127.0.0.1", 2121))
        // Bob has no address or port, and he is absent from the result below.
        prefs.upsertPartyPeer(PartyPeer("npub1bob", "fd00::3", "Bob"))
        prefs.mergePeersJson("""[{"npub":"npub1node","alias":"n","addresses":[]}]""")
        // The order is stored peers, then party phones at udp priority 5, then the Archipelago
        // anchor at tcp 40, then the public anchors at 50 and 60.
        assertEquals(
            listOf(
                "npub1node n",
                "npub1ana ana-phone 127.0.0.1:2121/udp/5",
                "$ARCHY_ANCHOR_NPUB archipelago-anchor $ARCHY_ANCHOR_ADDR/tcp/40",
                "$pub1 fips-network-anchor-1 ${PUBLIC_FIPS_ANCHORS[0].second}/tcp/50",
                "$pub2 fips-network-anchor-2 ${PUBLIC_FIPS_ANCHORS[1].second}/tcp/60",
            ),
            summary(prefs.combinedPeersJson()),
        )
    }
}
