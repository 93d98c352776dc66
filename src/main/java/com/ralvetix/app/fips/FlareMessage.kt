package com.ralvetix.app.fips

/**
 * One entry in a 1:1 flare conversation with a specific peer.
 *
 * @param peerNpub the *other* party's npub
 * @param fromMe true if this device's operator sent it
 */
data class FlareMessage(
    val id: String,
    val peerNpub: String,
    val fromMe: Boolean,
    val name: String,
    val text: String = "",                 // empty for photo-only messages
    val photoPath: String = "",            // path of the photo, if any
    val ts: Long,
    val status: Status = Status.RECEIVED,
) {
    /**
     * RECEIVED is the default, so outgoing messages must set their status explicitly.
     */
    enum class Status { SENDING, SENT, FAILED, RECEIVED }
}
