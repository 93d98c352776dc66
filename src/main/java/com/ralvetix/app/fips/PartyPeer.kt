package com.ralvetix.app.fips

/**
 * A configured party peer: another phone pinned by identity (`npub`),
 * reached at `ula`. `ip`/`port`, when non-blank, are the peer's directly
 * reachable IPv4 udp address; a blank `ip` means none was advertised.
 */
data class PartyPeer(
    val npub: String,
    val ula: String,
    val name: String,
    val ip: String = "",
    val port: Int = 0,
)
