package com.ralvetix.app.bump

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The node's bump RPC, called with the dashboard's session cookie:
 * POST /api/bump/prepare {"name"} answers this node's invite;
 * POST /api/bump/connect with the peer's invite connects the two nodes.
 * A failure answers {"error": message}, which is thrown as the exception message.
 */
class BumpRpc(origin: String, private val cookie: String) {
    private val base = origin.trimEnd('/')
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun prepare(nodeName: String): BumpInvite =
        BumpInvite.parse(post("prepare", JSONObject().put("name", nodeName).toString().toByteArray()))

    suspend fun connect(remote: BumpInvite) {
        post("connect", remote.encode())
    }

    private suspend fun post(call: String, body: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$base/api/bump/$call")
            .header("Cookie", cookie)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)).getString("error") }.getOrNull()
                error(message ?: "Node answered HTTP ${response.code}")
            }
            bytes
        }
    }

    fun close() {
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }
}
