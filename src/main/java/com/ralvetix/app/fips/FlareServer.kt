/*
 * Runs a small HTTP/1.1 listener for mesh peers. start binds a ServerSocket to the given address
 * and FLARE_PORT, and a daemon thread accepts connections, giving each one its own thread that
 * parses one request, replies and closes the socket. /hello passes the calling peer to onHello,
 * while /flare and /photo add an incoming FlareMessage to FlareStore; a photo body is written as a
 * file under the cache's flare folder first. A 200 reply carries this phone's npub, name and
 * address as JSON, and every other status has an empty body. start and stop are synchronized and
 * share server, so a new start closes the previous listener.
 */
package com.ralvetix.app.fips

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The receiving side of [FlareClient]: an HTTP listener on this phone's mesh address, port
 * [PartyQr.FLARE_PORT], for /hello, /flare and /photo.
 */
object FlareServer {
    private const val TAG = "FlareServer"

    /** Called with the peer of each /hello. */
    @Volatile var onHello: (PartyPeer) -> Unit = {}

    @Volatile private var server: ServerSocket? = null

    /** Listens on [address]; a running listener is replaced. */
    @Synchronized
    fun start(context: Context, address: String, npub: String, partyName: String) {
        // Closing the old socket makes its pending accept throw, which ends that accept loop.
        stop()
        val socket = try {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getByName(address), PartyQr.FLARE_PORT))
            }
        } catch (e: Exception) {
            Log.e(TAG, "flare listener failed on [$address]:${PartyQr.FLARE_PORT}", e)
            // A bind failure is only logged and leaves no listener, since stop has already set
            // server to null.
            return
        }
        server = socket
        val cacheDir = File(context.cacheDir, "flare")
        // Each reply names this phone, so the caller learns who answered.
        val me = JSONObject().put("npub", npub).put("name", partyName).put("ula", address).toString()
        thread(name = "flare-server", isDaemon = true) {
            // The loop runs until stop closes this socket. A failed accept also ends it.
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                thread(name = "flare-request", isDaemon = true) { client.use { serve(it, cacheDir, me) } }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }

    private fun serve(client: Socket, cacheDir: File, me: String) {
        val code = try {
            client.soTimeout = 60_000
            val input = BufferedInputStream(client.getInputStream())
            // The request line "POST /flare HTTP/1.1" splits into method POST and path /flare.
            // Missing parts become empty strings, which end up as 405 or 404.
            val (method, path) = readLine(input).split(" ").let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
            // Headers are read up to the first empty line. Names are lowercased so that lookups
            // ignore case, and a repeated header keeps its last value.
            val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
            // A missing or non-numeric Content-Length means an empty body. A stream that ends
            // early yields only the bytes that were read.
            val body = readBody(input, headers["content-length"]?.toIntOrNull() ?: 0)
            // The query string is dropped before routing, so "/hello?x=1" is served as /hello.
            if (method != "POST") 405 else when (path.substringBefore("?")) {
                "/hello" -> JSONObject(String(body)).let {
                    onHello(PartyPeer(it.getString("from"), it.getString("ula"),
                        it.optString("name").ifBlank { "Phone" }, it.optString("ip"), it.optInt("port")))
                    200
                }
                "/flare" -> JSONObject(String(body)).let {
                    FlareStore.add(FlareMessage(
                        id = UUID.randomUUID().toString(), peerNpub = it.getString("from"), fromMe = false,
                        name = it.optString("name"), text = it.getString("text"),
                        ts = it.optLong("ts", System.currentTimeMillis()),
                    ))
                    200
                }
                "/photo" -> {
                    val from = headers["x-from"].orEmpty()
                    if (from.isBlank() || body.isEmpty()) 400 else {
                        cacheDir.mkdirs()
                        val file = File(cacheDir, "${UUID.randomUUID()}.jpg").apply { writeBytes(body) }
                        FlareStore.add(FlareMessage(
                            id = UUID.randomUUID().toString(), peerNpub = from, fromMe = false,
                            name = headers["x-name"].orEmpty(), photoPath = file.absolutePath,
                            ts = System.currentTimeMillis(),
                        ))
                        200
                    }
                }
                else -> 404
            }
        } catch (e: Exception) {
            Log.w(TAG, "bad flare request", e)
            // A bad or incomplete JSON body, a missing field, or a read that passes the 60 s
            // soTimeout answers 400.
            400
        }
        val reply = if (code == 200) me.toByteArray() else ByteArray(0)
        // Write errors are swallowed; client.use closes the socket either way.
        runCatching {
            client.getOutputStream().apply {
                write(("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: application/json\r\n" +
                    "Content-Length: ${reply.size}\r\nConnection: close\r\n\r\n").toByteArray())
                write(reply)
                flush()
            }
        }
    }

    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // Reading stops at LF or at the end of the stream. CR bytes are dropped wherever they
            // appear, so both CRLF and bare LF line endings work.
            if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
        }
        return line.toString(Charsets.UTF_8.name())
    }

    private fun readBody(input: InputStream, length: Int): ByteArray {
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n == -1) break
            read += n
        }
        // The copy is trimmed to the bytes actually read.
        return body.copyOf(read)
    }
}
