package com.ralvetix.app.nostr

import android.content.Context
import com.ralvetix.app.NativeCore
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * NIP-46 "Nostr Connect" remote signer — the phone holds the key, a web/desktop
 * client borrows it for signing.
 *
 * The flow: the user pastes the `nostrconnect://` URI the web app shows. We
 * parse it, connect to one of its relays, and post our NIP-44-encrypted
 * `connect` message (carrying the URI's `secret`). From then on the client sends us
 * requests (`sign_event`, `get_public_key`, …) as encrypted kind-24133 events;
 * we answer with the result.
 *
 * All of the crypto — NIP-44/NIP-04 seal/unseal, event signing, pubkey derivation —
 * runs in the shared Rust core via [NativeCore]. Nothing secret touches Kotlin
 * beyond the key the user already owns.
 *
 * ### Approval gates
 *
 * `sign_event` requests pop a confirmation overlay ([pending]) before anything
 * is signed — the client's whole job is to say *what* it wants signed, and the
 * human is the only one who can judge that. `ping`, `get_public_key`,
 * `describe` and `connect` are answered immediately.
 */
object BunkerManager {

    sealed class SignerState {
        /**
         * Set when the native core is not loaded; refreshState, pair and resume all check this first.
         */
        object Unavailable : SignerState()
        /** No signer key exists yet. */
        object NoKey : SignerState()
        /**
         * Initial value of the state flow, and the state unpair() returns to.
         */
        object Idle : SignerState()
        data class Connecting(val relay: String) : SignerState()
        /** Paired, answering requests on [relay]. */
        data class Ready(val relay: String, val clientName: String) : SignerState()
        /** The relay socket is open and we wait for the client to complete
         * the `connect` handshake. */
        data class AwaitingClient(val relay: String, val clientName: String) : SignerState()
        /**
         * reason is shown to the user as-is: a relay error message or one of the fixed strings
         * below.
         */
        data class Failed(val reason: String) : SignerState()
    }

    /** A sign request waiting on the user's approval — the overlay renders it. */
    data class PendingRequest(
        val id: String,
        val method: String,
        val clientPubkey: String,
        val clientName: String,
        /** `sign_event` only: a best-effort parse so the prompt can say more
         * than `sign_event` — surfaced in the UI as-is when present. */
        val kind: Long?,
        val content: String?,
        val tags: List<String>,
        val createdAt: Long?,
        /** The exact unsigned event JSON to sign on approval. */
        val unsignedEventJson: String,
    )

    private val _state = MutableStateFlow<SignerState>(SignerState.Idle)
    val state: StateFlow<SignerState> = _state.asStateFlow()

    /**
     * Holds at most one request; a second sign_event while this is non-null is answered "busy".
     */
    private val _pending = MutableStateFlow<PendingRequest?>(null)
    val pending: StateFlow<PendingRequest?> = _pending.asStateFlow()

    /**
     * With a ping interval set, OkHttp fails a socket whose pong does not come back, which reaches
     * onFailure below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // Keep the socket alive.
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * seen is per session, so event ids are deduplicated only within one socket's lifetime.
     */
    private data class Session(
        val socket: WebSocket,
        val relay: String,
        val clientPubkey: String,
        val clientName: String,
        /** Secret from the pairing URI; empty when resuming a saved pairing. */
        val secret: String,
        /** Id of our `connect` request; the client's answer must carry it. */
        val connectRequestId: String,
        val signerSecretHex: String,
        val signerPubkeyHex: String,
        val seen: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    )

    /**
     * Written from coroutines on Dispatchers.IO and read from OkHttp's listener threads, hence
     * atomic.
     */
    private val session = AtomicReference<Session?>(null)

    /** Recomputes the idle state from whether a signer key exists. */
    suspend fun refreshState(context: Context) {
        if (!NativeCore.available) {
            _state.value = SignerState.Unavailable
            return
        }
        // Runtime-only state ("Connecting", "Failed") is authoritative while
        // it's managing a live session; only reset the idle shell.
        if (session.get() != null) return
        val prefs = NostrSignerPreferences(context.applicationContext)
        _state.value = if (prefs.secret() == null) SignerState.NoKey else SignerState.Idle
    }

    /**
     * Parse a `nostrconnect://` URI and open the pairing.
     *
     * @return a user-facing error, or null on success (the state flow then
     * reads [SignerState.AwaitingClient]).
     */
    suspend fun pair(context: Context, uri: String): String? {
        if (!NativeCore.available) return "Signing is unavailable on this device"
        val app = context.applicationContext
        return withContext(Dispatchers.IO) {
            val parsed = JSONObject(NativeCore.nostrParseConnectUri(uri.trim()))
            if (parsed.has("error")) return@withContext parsed.getString("error")

            val prefs = NostrSignerPreferences(app)
            val signerSecretHex = prefs.secret()
                ?: return@withContext "No signer key yet — generate or import one first"

            val signerInfo = JSONObject(NativeCore.nostrSecretFromAny(signerSecretHex))
            if (signerInfo.has("error")) return@withContext signerInfo.getString("error")

            val clientPubkey = parsed.getString("clientPubkey")
            val relays = mutableListOf<String>()
            parsed.optJSONArray("relays")?.let { arr ->
                for (i in 0 until arr.length()) relays.add(arr.optString(i))
            }
            // A blank or missing name falls back to "client" for the prompt and state labels.
            val clientName = parsed.optString("name").ifBlank { "client" }
            val secret = parsed.getString("secret")

            if (relays.isEmpty()) {
                return@withContext "The pairing code carries no relay to reach the client on"
            }

            // One pairing at a time: a new code replaces any live session.
            teardown()

            var lastError = "no relay could be reached"
            // Relays are tried in the URI's order; the first that opens wins and is the one saved
            // for resume.
            for (relay in relays) {
                _state.value = SignerState.Connecting(relay)
                val opened = openSession(relay, clientPubkey, clientName, secret, signerSecretHex, signerInfo)
                if (opened != null) {
                    val pairing = NostrSignerPreferences.Pairing(clientPubkey, relay, clientName)
                    prefs.savePairing(pairing)
                    return@withContext null
                }
                lastError = "relay $relay did not answer"
            }
            _state.value = SignerState.Failed(lastError)
            lastError
        }
    }

    /**
     * Re-open the last pairing (cold start recovery).
     */
    suspend fun resume(context: Context): String? {
        if (!NativeCore.available) return "Signing is unavailable on this device"
        val app = context.applicationContext
        return withContext(Dispatchers.IO) {
            val prefs = NostrSignerPreferences(app)
            val pairing = prefs.lastPairing()
                ?: return@withContext "Nothing to resume — no saved pairing"
            val signerSecretHex = prefs.secret()
                ?: return@withContext "No signer key"
            val signerInfo = JSONObject(NativeCore.nostrSecretFromAny(signerSecretHex))
            if (signerInfo.has("error")) return@withContext signerInfo.getString("error")

            teardown()
            _state.value = SignerState.Connecting(pairing.relay)
            val opened = openSession(
                pairing.relay, pairing.clientPubkey, pairing.name, "",
                signerSecretHex, signerInfo,
            )
            if (opened == null) {
                _state.value = SignerState.Failed("relay ${pairing.relay} did not answer")
                "Could not reach ${pairing.relay}"
            } else {
                null
            }
        }
    }

    fun unpair() {
        teardown()
        _state.value = SignerState.Idle
    }

    private fun teardown() {
        // getAndSet hands the socket to exactly one caller, so it is closed once; 1000 is the
        // normal-closure code.
        session.getAndSet(null)?.socket?.close(1000, "unpaired")
        // A prompt from the replaced session is dropped without any answer to that client.
        _pending.value = null
    }

    private fun randomId(): String {
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        // Eight random bytes give 16 lowercase hex characters; a negative byte such as -1 formats
        // as "ff", so each byte always takes two characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun openSession(
        relay: String,
        clientPubkey: String,
        clientName: String,
        secret: String,
        signerSecretHex: String,
        signerInfo: JSONObject,
    ): Session? {
        val signerPubkeyHex = signerInfo.getString("pubkey")
        val connectRequestId = randomId()
        // Filled only after newWebSocket returns; onOpen runs on OkHttp's thread and waits for it
        // if it fires first.
        val holder = CompletableFuture<Session>()
        // True once the relay's socket opens, false if it fails first.
        val opened = CompletableFuture<Boolean>()

        val ws = client.newWebSocket(Request.Builder().url(relay).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(true)
                // The subscription id is the connect request id plus "sub", unique per session.
                // With the clock at 1000 s, since is 880.
                val s = holder.get()
                // Listen for encrypted requests addressed to us…
                webSocket.send(
                    """["REQ","${s.connectRequestId}sub",{"kinds":[24133],""" +
                        """"#p":["${s.signerPubkeyHex}"],""" +
                        // ~2 min of backlog in case the client raced us.
                        """"since":${epochSecs() - 120}}]""",
                )
                // …then send our `connect` message to the client.
                val connect = JSONObject().apply {
                    put("id", s.connectRequestId)
                    put("method", "connect")
                    put("params", org.json.JSONArray().put(s.signerPubkeyHex).put(s.secret))
                }
                if (!sendEncrypted(s, connect.toString())) {
                    _state.value = SignerState.Failed("Could not encrypt the connect message")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val s = session.get() ?: return
                handleRelayMessage(s, text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                opened.complete(false)
                // Only the *current* session reports: the one teardown()
                // closes normally on repair must not smear a stale reason
                // over the fresh session's state.
                val current = session.get()
                if (current?.socket == webSocket) {
                    _state.value = SignerState.Failed(t.message ?: "relay connection failed")
                    session.getAndSet(null) // a dead socket is not a session
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                val current = session.get()
                // A socket closed by teardown finds the session already cleared, so it does not
                // overwrite the state set after it.
                if (current?.socket == webSocket) {
                    _state.value = SignerState.Idle
                    session.getAndSet(null)
                }
            }
        })

        val s = Session(
            socket = ws,
            relay = relay,
            clientPubkey = clientPubkey,
            clientName = clientName,
            secret = secret,
            connectRequestId = connectRequestId,
            signerSecretHex = signerSecretHex,
            signerPubkeyHex = signerPubkeyHex,
        )
        // The session is current and awaiting its client before the socket may send or hear
        // anything, so no early answer is dropped or has its Ready overwritten.
        session.set(s)
        _state.value = SignerState.AwaitingClient(relay, clientName)
        holder.complete(s)
        // A relay that cannot be reached gives no session, so the caller may try the next one.
        return s.takeIf { opened.get() }
    }

    /**
     * Whole seconds, truncated: 1999 ms gives 1.
     */
    private fun epochSecs(): Long = System.currentTimeMillis() / 1000

    /** Encrypt + sign + send a JSON-RPC payload to the client. */
    private fun sendEncrypted(s: Session, json: String): Boolean {
        val enc = NativeCore.nostrNip44Encrypt(s.signerSecretHex, s.clientPubkey, json)
        if (NativeCore.isErr(enc)) return false
        val content = JSONObject(enc).getString("result")
        val unsigned = JSONObject().apply {
            put("kind", 24133)
            put("content", content)
            put("tags", org.json.JSONArray().put(org.json.JSONArray().put("p").put(s.clientPubkey)))
            put("created_at", epochSecs())
        }.toString()
        val signed = NativeCore.nostrSignEvent(s.signerSecretHex, unsigned)
        if (NativeCore.isErr(signed)) return false
        return s.socket.send("""["EVENT",$signed]""")
    }

    private fun handleRelayMessage(s: Session, text: String) {
        val arr = try { org.json.JSONArray(text) } catch (_: Exception) { return }
        if (arr.length() == 0) return
        // Relay EVENT frames are ["EVENT", subscriptionId, event], so the event sits at index 2.
        if (arr.optString(0) != "EVENT") return // EOSE/OK/NOTICE carry no requests
        val ev = arr.optJSONObject(2) ?: return
        // optLong yields 0 for a missing kind, so such events are dropped here.
        if (ev.optLong("kind") != 24133L) return

        // Dedup: relays replay on reconnect.
        val eventId = ev.optString("id")
        // Events with no id skip deduplication and are always handled.
        if (eventId.isNotEmpty() && !s.seen.add(eventId)) return
        // Only our paired client may drive us.
        if (ev.optString("pubkey") != s.clientPubkey) return

        val content = ev.optString("content")
        handleClientEvent(s, ev.optString("pubkey"), content)
    }

    private fun handleClientEvent(s: Session, authorPubkey: String, content: String) {
        // NIP-44 from modern clients, NIP-04 from old ones — try both.
        val dec44 = NativeCore.nostrNip44Decrypt(s.signerSecretHex, authorPubkey, content)
        val plaintext = if (!NativeCore.isErr(dec44)) {
            JSONObject(dec44).getString("result")
        } else {
            val dec04 = NativeCore.nostrNip04Decrypt(s.signerSecretHex, authorPubkey, content)
            // Content that neither scheme opens is dropped with no reply, since no id can be read.
            if (NativeCore.isErr(dec04)) return
            JSONObject(dec04).getString("result")
        }

        val req = try { JSONObject(plaintext) } catch (_: Exception) { return }
        val id = req.optString("id")
        val method = req.optString("method", "")

        // Responses (no `method`): only the answer to our own `connect`
        // completes the handshake.
        if (method.isEmpty()) {
            if (req.has("result") || req.has("error")) {
                // Any other response, including one with a result other than "ack", leaves the
                // state unchanged.
                if (id != s.connectRequestId) return
                if (req.has("error")) {
                    _state.value = SignerState.Failed(
                        "Client rejected the connection: ${req.optString("error")}",
                    )
                } else if (req.optString("result") == "ack") {
                    _state.value = SignerState.Ready(s.relay, s.clientName)
                }
            }
            return
        }

        when (method) {
            "connect" -> {
                // Refuse a wrong target key, or a secret that doesn't match
                // ours; only a resumed pairing (no secret held) skips the check.
                val params = req.optJSONArray("params") ?: return
                // params are [signer pubkey, secret]; a missing secret reads as "".
                val givenSecret = params.optString(1)
                val keyOk = params.optString(0) == s.signerPubkeyHex
                val secretOk = s.secret.isBlank() || givenSecret == s.secret
                if (keyOk && secretOk) {
                    respond(s, id, result = "ack")
                    _state.value = SignerState.Ready(s.relay, s.clientName)
                } else {
                    respond(s, id, error = "unauthorized")
                }
            }
            "ping" -> respond(s, id, result = "pong")
            "get_public_key" -> respond(s, id, result = s.signerPubkeyHex)
            "describe" -> respond(s, id, result = "connect get_public_key sign_event ping")
            "sign_event" -> {
                val params = req.optJSONArray("params")
                // params[0] is the event as a JSON string; without it no reply is sent at all.
                val unsigned = params?.optString(0) ?: return
                val parsed = try { JSONObject(unsigned) } catch (_: Exception) {
                    respond(s, id, error = "malformed event"); return
                }
                if (_pending.value != null) {
                    // One prompt at a time — a second would bury the first.
                    respond(s, id, error = "busy")
                    return
                }
                _pending.value = PendingRequest(
                    id = id,
                    method = method,
                    clientPubkey = authorPubkey,
                    clientName = s.clientName,
                    kind = parsed.takeIf { it.has("kind") && !it.isNull("kind") }?.optLong("kind"),
                    content = parsed.takeIf { it.has("content") && !it.isNull("content") }
                        ?.optString("content"),
                    tags = formatTags(parsed.optJSONArray("tags")),
                    createdAt = parsed.takeIf { it.has("created_at") && !it.isNull("created_at") }
                        ?.optLong("created_at"),
                    unsignedEventJson = unsigned,
                )
            }
            else -> respond(s, id, error = "not authorized")
        }
    }

    /** The user approved the pending request — sign it and answer the client. */
    suspend fun approve(): Boolean {
        val s = session.get() ?: return false
        val req = _pending.value ?: return false
        // Signing runs off the caller's thread; ok is false if signing or sending fails.
        val ok = withContext(Dispatchers.IO) {
            val signed = NativeCore.nostrSignEvent(s.signerSecretHex, req.unsignedEventJson)
            if (NativeCore.isErr(signed)) {
                respond(s, req.id, error = "signing failed")
                false
            } else {
                respond(s, req.id, result = signed)
            }
        }
        // Cleared whether or not the reply went out, so the overlay never reopens on the same
        // request.
        _pending.value = null
        return ok
    }

    fun deny() {
        val s = session.get() ?: return
        val req = _pending.value ?: return
        respond(s, req.id, error = "denied")
        _pending.value = null
    }

    private fun respond(s: Session, id: String, result: String? = null, error: String? = null): Boolean {
        val body = JSONObject().apply {
            put("id", id)
            // Only the fields that are set are sent.
            if (error != null) put("error", error)
            if (result != null) put("result", result)
        }
        return sendEncrypted(s, body.toString())
    }

    private fun formatTags(tags: org.json.JSONArray?): List<String> {
        // A missing tags array shows as no tags rather than an error.
        if (tags == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until tags.length()) {
            // Non-array entries are skipped; ["p","abc"] becomes "p abc".
            val t = tags.optJSONArray(i) ?: continue
            val parts = mutableListOf<String>()
            for (j in 0 until t.length()) parts.add(t.optString(j))
            out.add(parts.joinToString(" "))
        }
        return out
    }
}
