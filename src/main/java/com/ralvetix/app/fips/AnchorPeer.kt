package com.ralvetix.app.fips

/** One mesh anchor endpoint: its npub, address and transport. */
data class AnchorPeer(
    val npub: String,
    val addr: String,
    val transport: String,
)
