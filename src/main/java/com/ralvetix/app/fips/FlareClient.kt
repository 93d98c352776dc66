package com.ralvetix.app.fips

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Sends flares to a peer over HTTP on its `ula`, port 5680:
 * /hello, /flare and /photo.
 */
object FlareClient {

    /**
     * One client serves all three calls. The write timeout is the longest because /photo uploads
     * the whole JPEG.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The ULA is an IPv6 literal, so it must be bracketed; otherwise its colons would be read as a
     * port separator.
     */
    private fun base(peer: PartyPeer) = "http://[${peer.ula}]:${PartyQr.FLARE_PORT}"

    /**
     * Announce us to the peer, including -- if we have one yet -- our
     * current underlay address.
     *
     * A null [myIp] is sent as an empty `ip` with port=0.
     */
    fun sendHello(
        peer: PartyPeer,
        myNpub: String,
        myName: String,
        myUla: String,
        myIp: String?,
        myPort: Int,
    ): Boolean = try {
        val body = JSONObject()
            .put("from", myNpub).put("name", myName).put("ula", myUla)
            .put("ip", myIp ?: "")
            .put("port", if (myIp != null) myPort else 0)
            .toString()
            .toRequestBody("application/json".toMediaType())
        // execute() blocks until the response or a timeout, so these calls must run off the main
        // thread.
        http.newCall(
            Request.Builder().url("${base(peer)}/hello").post(body).build()
        ).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        // Any failure, such as an unreachable peer, a timeout or a rejected request, is reported
        // only as false.
        false
    }

    fun sendText(
        peer: PartyPeer,
        myNpub: String,
        myName: String,
        text: String,
    ): Boolean = try {
        val body = JSONObject()
            .put("from", myNpub).put("name", myName).put("text", text)
            .put("ts", System.currentTimeMillis())
            .toString()
            .toRequestBody("application/json".toMediaType())
        http.newCall(
            Request.Builder().url("${base(peer)}/flare").post(body).build()
        ).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }

    fun sendPhoto(
        peer: PartyPeer,
        myNpub: String,
        myName: String,
        jpeg: ByteArray,
    ): Boolean = try {
        val body = jpeg.toRequestBody("image/jpeg".toMediaType())
        // The name may hold any letters: it goes out as UTF-8, which FlareServer reads.
        http.newCall(
            Request.Builder().url("${base(peer)}/photo")
                .headers(Headers.Builder().add("X-From", myNpub).addUnsafeNonAscii("X-Name", myName).build())
                .post(body).build()
        ).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}
