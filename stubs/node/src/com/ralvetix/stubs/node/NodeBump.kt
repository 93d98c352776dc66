// The node stand-in's bump RPC (NodeStandIn routes /api/bump/* here), as the app's BumpRpc calls it,
// with the dashboard's session cookie: POST /api/bump/prepare {"name"} answers a fresh invite for
// this node (its own did and pubkey, a random nonce, the given name); POST /api/bump/connect with the
// peer's invite records the peer and answers {"ok": true}. A missing or wrong cookie gets 401 and a
// bad invite 400, each with {"error": message}.
package com.ralvetix.stubs.node

import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class NodeBump {
    /** The session cookie a signed-in dashboard holds ("name=value"). */
    val sessionCookie = "session=${hex(16)}"
    val did = "did:key:z${hex(16)}"
    val pubkey = hex(32)

    /** Invites of the peers this node was asked to connect to, in order. */
    val peers: MutableList<JSONObject> = CopyOnWriteArrayList()

    fun answer(request: RecordedRequest): MockResponse {
        val cookies = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
        if (sessionCookie !in cookies) return reply(401, JSONObject().put("error", "Your node session has expired. Sign in again."))
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return reply(400, JSONObject().put("error", "Bad request"))
        return when (request.path?.substringBefore('?')) {
            "/api/bump/prepare" -> reply(200, JSONObject().put("did", did).put("pubkey", pubkey).put("nonce", hex(16)).put("name", body.optString("name")))
            else -> {
                if (listOf("did", "pubkey", "nonce").any { body.optString(it).isBlank() }) return reply(400, JSONObject().put("error", "Invalid invitation"))
                peers += body
                reply(200, JSONObject().put("ok", true))
            }
        }
    }

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun hex(bytes: Int) = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
}
