/*
 * Persists the FIPS node identity, the node's dial list and the party-mesh settings in one
 * Preferences DataStore, storing each peer list as a JSON array string. Reads take the current
 * snapshot with first(), the flow getters re-map every DataStore update, and each list writer does
 * its whole read-modify-write inside one edit block. Node peers are merged or upserted by npub,
 * while party phones are kept in a separate list. combinedPeersJson joins both lists and appends
 * the archipelago and public anchors, producing the JSON the node dials.
 */
package com.ralvetix.app.fips

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import android.os.Build

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate gives one DataStore per process for the file "fips_prefs", and every
 * FipsPreferences instance reads and writes through it.
 */
internal val Context.fipsDataStore: DataStore<Preferences> by preferencesDataStore(name = "fips_prefs")

/** Public FIPS anchors as (npub, address, transport). */
val PUBLIC_FIPS_ANCHORS: List<Triple<String, String, String>> = listOf(
    Triple("npub10yffd020a4ag8zcy75f9pruq3rnghvvhd5hphl9s62zgp35s560qrksp9u",
           "203.0.113.11:443", "tcp"),
    Triple("npub1qmc3cvfz0yu2hx96nq3gp55zdan2qclealn7xshgr448d3nh6lks7zel98",
           "203.0.113.12:443", "tcp"),
)

/** Hard-coded anchor peer. */
const val ARCHY_ANCHOR_NPUB = "npub1dptaktwxv0mm245g2lqjykwm5ll0jpc6m3r4242ydfa9z7qe6urs3jvrak"
const val ARCHY_ANCHOR_ADDR = "203.0.113.10:8444"
const val ARCHY_ANCHOR_TRANSPORT = "tcp"

/**
 * Sanitize a name into a host-safe alias:
 * lowercase, only [a-z0-9.-], no leading/trailing punctuation; falls back
 * to "archipelago" when nothing is left.
 */
fun hostSafeAlias(alias: String): String =
    alias.lowercase()
        .replace(Regex("[^a-z0-9.-]+"), "-")
        .trim('-', '.')
        .ifBlank { "archipelago" }

/** Persisted FIPS node identity, node peers and party-mesh settings. */
class FipsPreferences(private val context: Context) {
    /**
     * identity() treats a missing secret as no identity at all, while a missing npub or address
     * only becomes an empty string.
     */
    private val secretKey = stringPreferencesKey("fips_secret")
    private val npubKey = stringPreferencesKey("fips_npub")
    private val addressKey = stringPreferencesKey("fips_address")
    private val peersKey = stringPreferencesKey("fips_node_peers")
    private val partyPeersKey = stringPreferencesKey("fips_party_peers")
    private val partyListenKey = booleanPreferencesKey("fips_party_listen")
    private val partyNameKey = stringPreferencesKey("fips_party_name")

    /**
     * Returns null only when no secret is stored, so saving an identity with a blank npub still
     * yields a non-null Identity.
     */
    suspend fun identity(): FipsNative.Identity? = context.fipsDataStore.data.first().let {
        val secret = it[secretKey] ?: return null
        FipsNative.Identity(secret, it[npubKey].orEmpty(), it[addressKey].orEmpty())
    }

    suspend fun saveIdentity(identity: FipsNative.Identity) {
        context.fipsDataStore.edit {
            it[secretKey] = identity.secret
            it[npubKey] = identity.npub
            it[addressKey] = identity.address
        }
    }

    /**
     * Falls back to "[]" when nothing is stored, so callers can always parse the result as a
     * JSONArray.
     */
    suspend fun peersJson(): String = context.fipsDataStore.data.first()[peersKey] ?: "[]"

    /**
     * Counts every stored entry, anchors included, so this is true after any upsertNodePeer.
     */
    suspend fun hasPeers(): Boolean = JSONArray(peersJson()).length() > 0

    /**
     * Incoming entries replace stored ones with the same npub and come first, followed by the
     * untouched stored ones in their old order. Example: stored [A1, B] and incoming [A2, C] give
     * [A2, C, B].
     */
    suspend fun mergePeersJson(incomingJson: String) {
        context.fipsDataStore.edit { prefs ->
            val current = JSONArray(prefs[peersKey] ?: "[]")
            // Malformed incoming JSON is treated as an empty list, so the stored entries are kept,
            // minus any non-object elements.
            val incoming = try { JSONArray(incomingJson) } catch (_: Exception) { JSONArray() }
            val incomingNpubs = mutableSetOf<String>()
            val merged = JSONArray()
            for (i in 0 until incoming.length()) {
                val entry = incoming.optJSONObject(i) ?: continue
                val npub = entry.optString("npub")
                // Incoming entries without an npub are dropped; stored entries without one
                // survive, because "" is never in incomingNpubs.
                if (npub.isBlank()) continue
                incomingNpubs.add(npub)
                merged.put(entry)
            }
            for (i in 0 until current.length()) {
                val entry = current.optJSONObject(i) ?: continue
                if (entry.optString("npub") !in incomingNpubs) merged.put(entry)
            }
            prefs[peersKey] = merged.toString()
        }
    }

    /** Whether party listening is enabled; off by default. */
    suspend fun partyListen(): Boolean = context.fipsDataStore.data.first()[partyListenKey] ?: false

    /**
     * Emits once per DataStore update, even when only another key changed and the flag is
     * unchanged.
     */
    fun getPartyListenFlow(): Flow<Boolean> = context.fipsDataStore.data.map { it[partyListenKey] ?: false }

    suspend fun setPartyListen(enabled: Boolean) {
        context.fipsDataStore.edit { it[partyListenKey] = enabled }
    }

    /** This phone's own display name in the mesh; defaults to the device model. */
    suspend fun partyName(): String = context.fipsDataStore.data.first()[partyNameKey] ?: Build.MODEL.orEmpty().ifBlank { "Phone" }

    /**
     * A blank name is stored as "", which partyName returns as is instead of the device-model
     * default.
     */
    suspend fun setPartyName(name: String) {
        context.fipsDataStore.edit { it[partyNameKey] = name.trim() }
    }

    /**
     * Parses the whole list again on every DataStore update.
     */
    fun getPartyPeersFlow(): Flow<List<PartyPeer>> =
        context.fipsDataStore.data.map { parsePartyPeers(it[partyPeersKey] ?: "[]") }

    suspend fun partyPeers(): List<PartyPeer> =
        parsePartyPeers(context.fipsDataStore.data.first()[partyPeersKey] ?: "[]")

    /**
     * Removing the old entry and appending the new one moves an updated peer to the end of the
     * list. Rewriting through parsePartyPeers also drops stored entries that lack an npub or ula.
     */
    suspend fun upsertPartyPeer(peer: PartyPeer) {
        context.fipsDataStore.edit { prefs ->
            val kept = parsePartyPeers(prefs[partyPeersKey] ?: "[]").filterNot { it.npub == peer.npub }
            prefs[partyPeersKey] = toJson(kept + peer)
        }
    }

    /**
     * The list is rewritten even when no peer matches, which prunes invalid entries the same way.
     */
    suspend fun removePartyPeer(npub: String) {
        context.fipsDataStore.edit { prefs ->
            val kept = parsePartyPeers(prefs[partyPeersKey] ?: "[]").filterNot { it.npub == npub }
            prefs[partyPeersKey] = toJson(kept)
        }
    }

    /**
     * The peer list as the node dials it: the stored node peers plus every party phone with a known
     * address (`ip`+`port`), completed with the anchors when the list is not empty.
     */
    suspend fun combinedPeersJson(): String {
        val merged = JSONArray(peersJson())
        val party = partyPeers()
        for (peer in party) {
            // A phone with no reported underlay address (blank ip or port 0) cannot be dialled, so
            // it is left out.
            if (peer.ip.isBlank() || peer.port <= 0) continue
            val addresses = JSONArray().put(
                JSONObject().apply {
                    put("transport", "udp")
                    put("addr", "${peer.ip}:${peer.port}")
                    // Priority 5 is below every other priority used in this class: node UDP 10,
                    // TCP 20, mesh anchors 30, archipelago 40 and public anchors 50 and up.
                    put("priority", 5)
                },
            )
            merged.put(
                JSONObject().apply {
                    put("npub", peer.npub)
                    // Example: "Ana's Pixel" becomes "ana-s-pixel", and a blank name becomes
                    // "party-phone".
                    put("alias", hostSafeAlias(peer.name.ifBlank { "party-phone" }))
                    put("addresses", addresses)
                },
            )
        }
        // With any party peers known, make sure the archipelago anchor is listed.
        if (party.isNotEmpty() &&
            (0 until merged.length()).none {
                merged.optJSONObject(it)?.optString("npub") == ARCHY_ANCHOR_NPUB
            }
        ) {
            // This matters when merged is still empty, for example when party peers are known but
            // none is dialable and no node peers are stored. Adding the anchor here lets the
            // length check below pass, so the public anchors are added too.
            merged.put(
                JSONObject().apply {
                    put("npub", ARCHY_ANCHOR_NPUB)
                    put("alias", "archipelago-anchor")
                    put("addresses", JSONArray().put(JSONObject().put("transport", ARCHY_ANCHOR_TRANSPORT).put("addr", ARCHY_ANCHOR_ADDR).put("priority", 40)))
                },
            )
        }
        // Add the archipelago anchor first, then every public anchor in PUBLIC_FIPS_ANCHORS.
        if (merged.length() > 0) {
            // With no peers at all the result stays "[]". An anchor whose npub is already listed
            // keeps its stored address and priority.
            addAnchorIfMissing(merged, ARCHY_ANCHOR_NPUB, "archipelago-anchor", ARCHY_ANCHOR_ADDR, ARCHY_ANCHOR_TRANSPORT, 40)
            // Public anchors get aliases fips-network-anchor-1, -2 and priorities 50, 60.
            PUBLIC_FIPS_ANCHORS.forEachIndexed { i, (npub, addr, transport) ->
                addAnchorIfMissing(merged, npub, "fips-network-anchor-${i + 1}", addr, transport, 50 + i * 10)
            }
        }
        return merged.toString()
    }

    /**
     * Matches on exact npub only, so the same node listed under a different npub string counts as
     * missing.
     */
    private fun addAnchorIfMissing(merged: JSONArray, npub: String, alias: String, addr: String, transport: String, priority: Int) {
        val exists = (0 until merged.length()).any { merged.optJSONObject(it)?.optString("npub") == npub }
        if (exists) return
        merged.put(
            JSONObject().apply {
                put("npub", npub)
                put("alias", alias)
                put("addresses", JSONArray().put(JSONObject().apply {
                    put("transport", transport)
                    put("addr", addr)
                    put("priority", priority)
                }))
            },
        )
    }

    /**
     * Entries missing npub or ula are dropped, a blank name becomes "Phone" and a missing port
     * reads as 0. Malformed JSON yields an empty list instead of throwing.
     */
    private fun parsePartyPeers(json: String): List<PartyPeer> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val npub = o.optString("npub"); val ula = o.optString("ula")
            if (npub.isBlank() || ula.isBlank()) null
            else PartyPeer(npub, ula, o.optString("name").ifBlank { "Phone" }, o.optString("ip"), o.optInt("port"))
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Writes the same five fields that parsePartyPeers reads, so a round trip keeps every valid
     * peer.
     */
    private fun toJson(peers: List<PartyPeer>): String {
        val arr = JSONArray()
        peers.forEach { p ->
            arr.put(JSONObject().apply {
                put("npub", p.npub); put("ula", p.ula); put("name", p.name); put("ip", p.ip); put("port", p.port)
            })
        }
        return arr.toString()
    }

    /**
     * Builds fresh entries for the paired node, its anchors, the archipelago anchor and the public
     * anchors. It then drops every stored entry sharing one of those npubs and appends the fresh
     * ones after the remaining stored entries.
     */
    suspend fun upsertNodePeer(info: FipsPairInfo, alias: String) {
        context.fipsDataStore.edit { prefs ->
            val peersJson = JSONArray(prefs[peersKey] ?: "[]")
            val maps = mutableListOf(JSONObject().apply {
                put("npub", info.npub)
                put("alias", hostSafeAlias(alias.ifBlank { "Archipelago" }))
                put("addresses", JSONArray().apply {
                    // A host ending in ".fips" or a port of 0 adds no address, so the paired node
                    // can end up with an empty addresses array.
                    if (info.udpPort > 0 && !info.host.endsWith(".fips")) put(JSONObject().put("transport", "udp").put("addr", "${info.host}:${info.udpPort}").put("priority", 10))
                    if (info.tcpPort > 0 && !info.host.endsWith(".fips")) put(JSONObject().put("transport", "tcp").put("addr", "${info.host}:${info.tcpPort}").put("priority", 20))
                })
            })
            info.anchors.forEach { anchor ->
                val host = anchor.addr.substringBeforeLast(":")
                if (anchor.npub != info.npub && !host.endsWith(".fips")) maps.add(JSONObject().apply {
                    put("npub", anchor.npub); put("alias", "mesh-anchor")
                    put("addresses", JSONArray().put(JSONObject().put("transport", anchor.transport).put("addr", anchor.addr).put("priority", 30)))
                })
            }
            // Include the archipelago anchor unless it is the paired node itself or already listed.
            if (info.npub != ARCHY_ANCHOR_NPUB &&
                maps.none { it.optString("npub") == ARCHY_ANCHOR_NPUB }
            ) {
                maps.add(
                    JSONObject().apply {
                        put("npub", ARCHY_ANCHOR_NPUB)
                        put("alias", "archipelago-anchor")
                        put("addresses", JSONArray().put(JSONObject().put("transport", ARCHY_ANCHOR_TRANSPORT).put("addr", ARCHY_ANCHOR_ADDR).put("priority", 40)))
                    },
                )
            }
            // Also add every public anchor that is not the paired node and not yet listed.
            PUBLIC_FIPS_ANCHORS.forEachIndexed { i, (npub, addr, transport) ->
                if (info.npub != npub && maps.none { it.optString("npub") == npub }) {
                    maps.add(
                        JSONObject().apply {
                            put("npub", npub)
                            put("alias", "fips-network-anchor-${i + 1}")
                            put("addresses", JSONArray().put(JSONObject().put("transport", transport).put("addr", addr).put("priority", 50 + i * 10)))
                        },
                    )
                }
            }
            // The set also holds the anchor npubs, so stored anchor entries are replaced by the
            // freshly built ones rather than duplicated.
            val paired = maps.map { it.optString("npub") }.toSet()
            val retained = JSONArray()
            for (i in 0 until peersJson.length()) {
                val entry = peersJson.optJSONObject(i) ?: continue
                if (entry.optString("npub") !in paired) retained.put(entry)
            }
            // Fresh entries go after the retained ones, so the paired node and its anchors end up
            // at the end of the list.
            maps.forEach { retained.put(it) }
            prefs[peersKey] = retained.toString()
        }
    }

}
