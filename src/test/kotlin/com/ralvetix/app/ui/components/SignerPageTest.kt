/*
 * Exercises the signer page end to end against a local relay stub and a scripted web client. The
 * test pairs through a nostrconnect URI, answers connect, ping and sign requests, approves one
 * signature and denies another, ends the session, then restarts the app to check the saved pairing
 * resumes. Shared signer state lives in NostrSignerPreferences and BunkerManager, so both are
 * wiped before and after each test. isSignedBy recomputes the event id and checks the Schnorr
 * signature independently of the app's crypto.
 */
package com.ralvetix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.ArchipelagoApp
import com.ralvetix.app.NativeCore
import com.ralvetix.app.nostr.BunkerManager
import com.ralvetix.app.nostr.NostrSignerPreferences
import com.ralvetix.stubs.relay.NostrRelay
import java.math.BigInteger
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignerPageTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)
    /**
     * Typed as ArchipelagoApp so the test can call onCreate later to simulate a cold start.
     */
    private val context = ApplicationProvider.getApplicationContext<ArchipelagoApp>()
    private val prefs = NostrSignerPreferences(context)

    /**
     * BunkerManager's state outlives a test, so the key, the pairing and the session are cleared
     * on both sides of every test.
     */
    @Before @After fun noKeyNoPairing() {
        runBlocking { prefs.wipeKey(); prefs.clearPairing() }
        BunkerManager.unpair()
    }

    @Test fun signerPairsWithAWebClientAndSignsOnlyWhatIsApproved() {
        NostrRelay().start().use { relay -> WebClient(relay.url).use { web ->
            var pair by mutableStateOf<String?>(null)
            // onSignerPairHandled resets pair to null, so each URI is handed to the menu only
            // once.
            compose.setContent { OpenMenu(pendingSignerPair = pair, onSignerPairHandled = { pair = null }) }
            compose.tap("SIGNER ▶")
            compose.tap("Generate signer key")
            compose.waitForText("npub1", substring = true)

            // The first relay is down: the signer goes on to the next.
            val down = "ws://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
            // Both relay URLs are percent-encoded because they are query values inside the
            // nostrconnect URI.
            pair = "nostrconnect://${web.pubkey}?relay=${Uri.encode(down)}&relay=${Uri.encode(relay.url)}&secret=s3cret&name=Web"
            compose.waitForText("Pairing started…")
            // The signer announces itself with the pairing secret; the client then connects.
            val (signer, hello) = compose.await { web.inbox.firstOrNull { it.second.optString("method") == "connect" } }
            assertEquals("s3cret", hello.getJSONArray("params").getString(1))
            // The client replies with its own connect, id "1", naming the signer and repeating the
            // secret.
            web.send(signer, "1", "connect", signer, "s3cret")
            assertEquals("ack", compose.await { web.reply("1") }.getString("result"))
            compose.waitForText("Ready for \"Web\"")

            web.send(signer, "2", "ping")
            assertEquals("pong", compose.await { web.reply("2") }.getString("result"))

            web.send(signer, "3", "sign_event", unsignedNote("hello hub"))
            compose.waitForText("Signature request")
            compose.shows("hello hub")
            compose.tap("Approve")
            // The result is the signed event as a JSON string, parsed again here.
            val signed = JSONObject(compose.await { web.reply("3") }.getString("result"))
            assertEquals("hello hub", signed.getString("content"))
            assertTrue(isSignedBy(signed, signer))
            compose.waitForText("Signed and sent.")

            web.send(signer, "4", "sign_event", unsignedNote("not this one"))
            compose.waitForText("not this one")
            compose.tap("Deny")
            // A denied request comes back in the error field, not in result.
            assertEquals("denied", compose.await { web.reply("4") }.getString("error"))

            compose.tap("End session")
            compose.waitForText("Idle — pair to start")

            // A cold start re-opens the saved pairing.
            context.onCreate()
            // The relay replays the client's earlier `connect`, so the resumed session may already be Ready.
            compose.waitUntil(10_000) {
                // Either state is accepted, because a replayed connect can move the resumed
                // session straight to Ready.
                val state = BunkerManager.state.value
                state is BunkerManager.SignerState.AwaitingClient || state is BunkerManager.SignerState.Ready
            }
            web.send(signer, "5", "ping")
            assertEquals("pong", compose.await { web.reply("5") }.getString("result"))
        } }
    }

    @Test fun importingJunkShowsTheError() {
        compose.setContent { OpenMenu() }
        compose.tap("SIGNER ▶")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("junk")
        compose.tap("Import")
        // The expected text comes from the same NativeCore call the page uses, so the test does
        // not depend on the message's wording.
        compose.waitForText(NativeCore.errMsg(NativeCore.nostrSecretFromAny("junk")))
    }

    /**
     * Only kind, content, tags and created_at in seconds are set; the signer adds pubkey, id and
     * sig.
     */
    private fun unsignedNote(content: String) = JSONObject().put("kind", 1).put("content", content)
        .put("tags", JSONArray()).put("created_at", System.currentTimeMillis() / 1000).toString()

    private fun <T : Any> ComposeContentTestRule.await(get: () -> T?): T {
        // get is called again after the wait, so it must return the same non-null value on a
        // second call.
        waitUntil(10_000) { get() != null }
        return get()!!
    }

    /** NIP-01 id and BIP-340 signature of [event] by [pubkey]. */
    private fun isSignedBy(event: JSONObject, pubkey: String): Boolean {
        // NIP-01 serialises [0, pubkey, created_at, kind, tags, content]; the id is the SHA-256 of
        // that JSON text.
        val serial = JSONArray().put(0).put(event.getString("pubkey")).put(event.getLong("created_at"))
            .put(event.getInt("kind")).put(event.getJSONArray("tags")).put(event.getString("content")).toString()
        val id = sha256(serial.toByteArray())
        if (event.getString("pubkey") != pubkey || event.getString("id") != id.hex()) return false
        val secp = CustomNamedCurves.getByName("secp256k1")
        val sig = event.getString("sig").unhex()
        // The x-only key is lifted to the point with even y by prefixing 0x02, as BIP-340
        // requires.
        val key = secp.curve.decodePoint(byteArrayOf(2) + pubkey.unhex())
        val tag = sha256("BIP0340/challenge".toByteArray())
        // Challenge e = SHA-256(tag ‖ tag ‖ r ‖ P ‖ id) mod n, where tag is the SHA-256 of
        // "BIP0340/challenge" and r is the first 32 signature bytes.
        val e = BigInteger(1, sha256(tag + tag + sig.copyOf(32) + pubkey.unhex() + id)).mod(secp.n)
        // Computes R = s·G − e·P, with s taken from signature bytes 32 to 63.
        val r = secp.g.multiply(BigInteger(1, sig.copyOfRange(32, 64))).add(key.multiply(e).negate()).normalize()
        // Valid only when R is a finite point with even y whose x equals r.
        return !r.isInfinity && !r.affineYCoord.toBigInteger().testBit(0) &&
            r.affineXCoord.toBigInteger() == BigInteger(1, sig.copyOf(32))
    }
}

private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
/**
 * Expects lower- or upper-case hex of even length; each pair of characters becomes one byte.
 */
private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** The web client's side of NIP-46 on the relay, with its own key; its crypto is NativeCore's. */
private class WebClient(relayUrl: String) : AutoCloseable {
    // nostrGenerateSecret returns JSON holding a secret and its pubkey; the client signs and
    // decrypts with that key.
    private val keys = JSONObject(NativeCore.nostrGenerateSecret())
    private val secret: String = keys.getString("secret")
    val pubkey: String = keys.getString("pubkey")
    /** Every message addressed to this client: (author, decrypted JSON-RPC). */
    val inbox = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val socket = OkHttpClient().newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONArray(text)
            // Other relay frames, such as EOSE, are skipped; events arrive as ["EVENT",
            // subscription, event].
            if (frame.optString(0) != "EVENT") return
            val event = frame.getJSONObject(2)
            // Decrypts with this client's secret and the author's pubkey; NativeCore wraps the
            // plaintext in a "result" field that holds the JSON-RPC text.
            val plain = NativeCore.nostrNip44Decrypt(secret, event.getString("pubkey"), event.getString("content"))
            // OkHttp calls onMessage on its own thread while the test thread polls, so inbox is a
            // copy-on-write list.
            inbox += event.getString("pubkey") to JSONObject(JSONObject(plain).getString("result"))
        }
    })

    init {
        // OkHttp queues this REQ until the socket opens; it subscribes to kind 24133 events tagged
        // with this client's pubkey.
        socket.send("""["REQ","web",{"kinds":[24133],"#p":["$pubkey"]}]""")
    }

    fun send(to: String, id: String, method: String, vararg params: String) {
        val request = JSONObject().put("id", id).put("method", method).put("params", JSONArray(params.toList()))
        val content = JSONObject(NativeCore.nostrNip44Encrypt(secret, to, request.toString())).getString("result")
        val unsigned = JSONObject().put("kind", 24133).put("content", content)
            .put("tags", JSONArray().put(JSONArray().put("p").put(to))).put("created_at", System.currentTimeMillis() / 1000)
        // The request is NIP-44 encrypted to the recipient, tagged with a p tag, signed by
        // NativeCore and published as an EVENT frame.
        socket.send("""["EVENT",${NativeCore.nostrSignEvent(secret, unsigned.toString())}]""")
    }

    // Matches responses only: a message with a method, such as the signer's own connect, is a
    // request even when its id matches.
    fun reply(id: String): JSONObject? = inbox.map { it.second }.firstOrNull { it.optString("id") == id && !it.has("method") }

    override fun close() {
        // Code 1000 is a normal WebSocket closure.
        socket.close(1000, null)
    }
}
