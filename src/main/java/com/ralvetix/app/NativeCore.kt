package com.ralvetix.app

import org.json.JSONObject

/**
 * JNI bridge into the native `archy_fips_core` library for the app-level
 * crypto: NIP-44/NIP-04, event signing, connect-URI parsing, and the
 * encrypted-backup envelope.
 *
 * Every method returns a single JSON string: `{"error":"..."}` on failure —
 * check [isErr] / [errMsg] before reading success fields.
 */
object NativeCore {
    /** True once `libarchy_fips_core.so` is loaded. Callers must gate on this. */
    val available: Boolean = try {
        // Runs once, on first access to NativeCore. A failed load throws UnsatisfiedLinkError, an
        // Error rather than an Exception, hence the Throwable catch.
        System.loadLibrary("archy_fips_core")
        true
    } catch (_: Throwable) {
        false
    }

    /** True when [json] is an `{"error":...}` envelope (or not valid JSON). */
    fun isErr(json: String): Boolean =
        try {
            // Only the presence of the key counts. Any JSON object without "error" is treated as
            // success.
            JSONObject(json).has("error")
        } catch (_: Exception) {
            // Unparseable output counts as an error, so callers never read fields from it.
            true
        }

    /** The `error` field of a [json] envelope, or a generic message. */
    fun errMsg(json: String): String =
        try {
            JSONObject(json).optString("error", "native call failed")
        } catch (_: Exception) {
            "native call failed"
        }

    // -------------------------- backups --------------------------
    external fun backupEncrypt(payload: String, passphrase: String): String
    /**
     * Like every external here, this throws UnsatisfiedLinkError when called while available is
     * false.
     */
    external fun backupDecrypt(envelope: String, passphrase: String): String

    // -------------------------- nostr key handling + signing ---------------
    external fun nostrGenerateSecret(): String
    external fun nostrSecretFromAny(secret: String): String
    external fun nostrParseConnectUri(uri: String): String

    external fun nostrSignEvent(secretHex: String, eventJson: String): String

    // -------------------------- NIP-44 ----------------------
    external fun nostrNip44Encrypt(secretHex: String, peerPub: String, plaintext: String): String

    external fun nostrNip44Decrypt(secretHex: String, peerPub: String, payload: String): String

    // -------------------------- NIP-04 ---
    external fun nostrNip04Encrypt(secretHex: String, peerPub: String, plaintext: String): String

    external fun nostrNip04Decrypt(secretHex: String, peerPub: String, payload: String): String

}
