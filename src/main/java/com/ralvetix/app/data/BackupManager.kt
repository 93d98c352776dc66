/*
 * Builds a passphrase-encrypted JSON snapshot of the saved servers, the active server, the FIPS
 * identity with its peers and party settings, the signer secret and the intro flag, and writes
 * such a snapshot back. createBackup reads each preference store, assembles the payload and hands
 * it to NativeCore for encryption. readBackup decrypts an envelope, rejects any payload whose app
 * tag differs, and returns a summary together with the parsed object. restoreBackup expects that
 * object, because it does no decryption or app check of its own. Restore only adds: it upserts
 * servers, and fills the active server, identity and signer key only where none is stored.
 */
package com.ralvetix.app.data

import android.content.Context
import com.ralvetix.app.NativeCore
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.PartyPeer
import com.ralvetix.app.nostr.NostrSignerPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side companion backup: saved servers, the FIPS identity and peers,
 * the signer key and app flags, encrypted with a user-supplied passphrase
 * through the native core.
 */
class BackupManager(private val context: Context) {

    /**
     * These three stores are read by createBackup and written by restoreBackup; nothing else in
     * this class holds state.
     */
    private val servers = ServerPreferences(context)
    private val fips = FipsPreferences(context)
    private val signer = NostrSignerPreferences(context)

    /**
     * Yields "" when versionName is null or the package lookup throws, so a backup never fails
     * because of this field.
     */
    private fun appVersion(): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }

    /** Summary of a backup payload, returned by [readBackup]. */
    data class PayloadSummary(
        val serverCount: Int,
        val hasFipsIdentity: Boolean,
        val hasSignerKey: Boolean,
        val appVersion: String,
    )

    suspend fun createBackup(passphrase: String): String = withContext(Dispatchers.IO) {
        /**
         * Fails with IllegalArgumentException before any store is read.
         */
        require(passphrase.isNotEmpty()) { "passphrase required" }
        val active = servers.activeServer.first()
        val all = servers.savedServers.first()
        val fipsIdentity = fips.identity()
        val fipsPeers = fips.peersJson()
        val fipsParty = fips.partyPeers()
        val fipsPartyName = fips.partyName()
        val fipsPartyListen = fips.partyListen()
        val signerKey = signer.secret()

        val payload = JSONObject().apply {
            put("app", "archipelago-companion")
            put("payloadVersion", 1)
            put("appVersion", appVersion())
            // Seconds, not milliseconds: 1_700_000_000_123 ms becomes 1_700_000_000.
            put("createdAt", System.currentTimeMillis() / 1000)
            put("servers", JSONArray(all.map { it.serialize() }))
            // An absent active server is stored as JSON null, which restoreBackup treats as "no
            // active server".
            put("active", active?.serialize() ?: JSONObject.NULL)
            // Peers, party peers, party name and listen flag are written only inside the fips
            // object, so they are dropped when no identity exists.
            if (fipsIdentity != null) {
                put("fips", JSONObject().apply {
                    put("secret", fipsIdentity.secret)
                    put("npub", fipsIdentity.npub)
                    put("address", fipsIdentity.address)
                    put("peers", JSONArray(fipsPeers))
                    put("partyPeers", JSONArray().also { arr ->
                        fipsParty.forEach { p ->
                            arr.put(JSONObject().apply {
                                put("npub", p.npub); put("ula", p.ula); put("name", p.name)
                                put("ip", p.ip); put("port", p.port)
                            })
                        }
                    })
                    put("partyName", fipsPartyName)
                    put("partyListen", fipsPartyListen)
                })
            }
            if (signerKey != null) {
                put("signer", JSONObject().apply { put("secret", signerKey) })
            }
            put("flags", JSONObject().apply {
                put("introSeen", servers.introSeen.first())
            })
        }.toString()

        /**
         * The native call returns either the envelope JSON or an error string that isErr
         * recognises; its message is rethrown as BackupException.
         */
        val envJson = NativeCore.backupEncrypt(payload, passphrase)
        if (NativeCore.isErr(envJson)) {
            throw BackupException(NativeCore.errMsg(envJson))
        }
        envJson
    }

    /** Decrypts + validates an envelope and returns a summary + the raw payload
     *  object to pass to [restoreBackup]. Throws BackupException on a bad
     *  passphrase or an unrecognized payload (e.g. a node backup). */
    suspend fun readBackup(envelope: String, passphrase: String):
        Pair<PayloadSummary, JSONObject> = withContext(Dispatchers.IO) {
        val payloadJson = NativeCore.backupDecrypt(envelope, passphrase)
        if (NativeCore.isErr(payloadJson)) {
            throw BackupException(NativeCore.errMsg(payloadJson))
        }
        val obj = JSONObject(payloadJson)
        // optString returns "" for a missing key, so payloads with no app tag are rejected too.
        if (obj.optString("app") != "archipelago-companion") {
            throw BackupException("Not a companion backup (this may be a node backup — restore it on the node)")
        }
        // Taken from the raw payload: serverCount counts every array element, including any that
        // restoreBackup later fails to deserialize.
        val summary = PayloadSummary(
            serverCount = obj.optJSONArray("servers")?.length() ?: 0,
            hasFipsIdentity = obj.has("fips"),
            hasSignerKey = obj.has("signer"),
            appVersion = obj.optString("appVersion", ""),
        )
        summary to obj
    }

    data class RestoreResult(
        val serversRestored: Int,
        val activeSet: Boolean,
        val fipsIdentityRestored: Boolean,
        val signerKeyRestored: Boolean,
    )

    /** Restores a previously-read [payload]. NON-destructive: keeps the current
     *  active server and any existing identity/signer key (adds these servers,
     *  sets active only if none set, only fills an empty identity/key). */
    suspend fun restoreBackup(payload: JSONObject): RestoreResult = withContext(Dispatchers.IO) {
        /**
         * Counts only entries that deserialize to non-null; bad entries are skipped silently.
         */
        var restored = 0
        val serversArr = payload.optJSONArray("servers") ?: JSONArray()
        for (i in 0 until serversArr.length()) {
            ServerEntry.deserialize(serversArr.optString(i))?.let {
                servers.upsertServer(it)
                restored++
            }
        }

        var activeSet = false
        /**
         * isNull is true both for a missing key and for JSON null, so either case skips the
         * active-server step.
         */
        val activeJson = if (payload.isNull("active")) null else payload.optString("active", "")
        activeJson?.takeIf { it.isNotBlank() }?.let { ServerEntry.deserialize(it) }?.let { active ->
            if (servers.activeServer.first() == null) {
                servers.setActiveServer(active)
                activeSet = true
            }
        }

        var fipsRestored = false
        payload.optJSONObject("fips")?.let { fp ->
            // Don't clobber an existing identity — only restore when none is stored.
            if (fips.identity() == null) {
                val secret = fp.optString("secret")
                if (secret.isNotBlank()) {
                    fips.saveIdentity(FipsNative.Identity(secret, fp.optString("npub"), fp.optString("address")))
                    fipsRestored = true
                }
                // Rebuilds the peers text by joining each element's string form, e.g. elements A
                // and B give "[A,B]"; a missing array gives "[]".
                val peersJson = fp.optJSONArray("peers")?.let { arr ->
                    (0 until arr.length()).joinToString(",", "[", "]") { arr.optString(it) }
                } ?: "[]"
                fips.mergePeersJson(peersJson)
                fp.optJSONArray("partyPeers")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val p = arr.optJSONObject(i) ?: continue
                        val npub = p.optString("npub"); val ula = p.optString("ula")
                        // Party peers lacking npub or ula are skipped; a blank name becomes
                        // "Phone" and a missing port becomes 0.
                        if (npub.isNotBlank() && ula.isNotBlank())
                            fips.upsertPartyPeer(PartyPeer(npub, ula, p.optString("name").ifBlank { "Phone" },
                                p.optString("ip"), p.optInt("port")))
                    }
                }
                // A blank party name leaves the stored one unchanged, while partyListen is always
                // written, falling back to false.
                if (fp.optString("partyName").isNotBlank()) fips.setPartyName(fp.optString("partyName"))
                fips.setPartyListen(fp.optBoolean("partyListen", false))
            }
        }

        var signerRestored = false
        payload.optJSONObject("signer")?.let { sp ->
            if (signer.secret() == null) {
                val secret = sp.optString("secret")
                if (secret.isNotBlank()) {
                    signer.saveSecret(secret)
                    signerRestored = true
                }
            }
        }

        /**
         * Only ever sets introSeen, never clears it.
         */
        payload.optJSONObject("flags")?.let { fl ->
            if (fl.optBoolean("introSeen", false)) servers.markIntroSeen()
        }

        RestoreResult(restored, activeSet, fipsRestored, signerRestored)
    }

    /**
     * Raised for native encryption or decryption errors and for payloads that are not companion
     * backups.
     */
    class BackupException(message: String) : Exception(message)
}
