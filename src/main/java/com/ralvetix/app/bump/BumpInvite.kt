package com.ralvetix.app.bump

import org.json.JSONObject

/**
 * The invitation two phones swap over NFC: the node's identity, a one-time nonce and its display
 * name. The same JSON form travels to and from the node's bump RPC.
 */
data class BumpInvite(val did: String, val pubkey: String, val nonce: String, val name: String) {
    fun encode(): ByteArray = JSONObject()
        .put("did", did).put("pubkey", pubkey).put("nonce", nonce).put("name", name)
        .toString().toByteArray(Charsets.UTF_8)

    companion object {
        /** Throws on more than 4096 bytes, bad JSON or a missing or blank did, pubkey or nonce. */
        fun parse(bytes: ByteArray): BumpInvite {
            require(bytes.size <= 4096) { "Invitation too large" }
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val invite = BumpInvite(json.getString("did"), json.getString("pubkey"), json.getString("nonce"), json.optString("name"))
            require(invite.did.isNotBlank() && invite.pubkey.isNotBlank() && invite.nonce.isNotBlank()) { "Invalid invitation" }
            return invite
        }
    }
}
