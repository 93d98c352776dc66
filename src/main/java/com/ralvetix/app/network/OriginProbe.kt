package com.ralvetix.app.network

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Cheap TCP reachability check against a `host:port` parsed from an http/https URL.
 * Treats every failure mode (timeout, refused, host-unreachable, unresolvable) as
 * "not reachable".
 */
internal suspend fun probeTcpOrigin(
    base: String,
    timeoutMs: Int,
    socketFactory: () -> Socket = { Socket() },
): Boolean = withContext(Dispatchers.IO) {
    val addr = try {
        val uri = URI(base)
        require(uri.scheme == "http" || uri.scheme == "https")
        // URI.host keeps the brackets around IPv6 literals, e.g. "[::1]", but the socket address
        // needs the bare "::1".
        val host = requireNotNull(uri.host).removeSurrounding("[", "]")
        val port = if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80
        InetSocketAddress(host, port)
    } catch (e: Exception) {
        return@withContext false
    }

    // The blocking connect is bounded by `timeoutMs`; on cancellation the socket is
    // closed so the pending connect is aborted.
    suspendCancellableCoroutine<Boolean> { cont ->
        val sock = socketFactory()
        cont.invokeOnCancellation { runCatching { sock.close() } }
        val ok = try {
            sock.use { it.connect(addr, timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }
        // Skips resuming once cancellation has already ended the coroutine.
        if (cont.isActive) cont.resume(ok)
    }
}
