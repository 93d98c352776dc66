package com.ralvetix.app.fips

/** Pairing details of a FIPS node: identity, addresses, ports and its anchor peers. */
data class FipsPairInfo(
    val npub: String,
    val ula: String,
    val host: String,
    val udpPort: Int,
    val tcpPort: Int,
    val anchors: List<AnchorPeer> = emptyList(),
)
