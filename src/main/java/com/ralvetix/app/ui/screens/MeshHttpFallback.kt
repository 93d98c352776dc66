/*
 * Moves a request aimed at the server onto the mesh base URL and keeps the path below the server's
 * base path, the query and the fragment. It returns null when a URL is malformed, is not http or
 * https, has user info, does not match the server, or already targets the mesh.
 */
package com.ralvetix.app.ui.screens

import java.net.URI

internal fun meshHttpFallbackUrl(serverUrl: String, meshUrl: String, requestUrl: String): String? =
    runCatching {
        val server = URI(serverUrl)
        val mesh = URI(meshUrl)
        val request = URI(requestUrl)
        fun validUri(uri: URI) =
            uri.scheme in listOf("http", "https") && uri.host != null && uri.rawUserInfo == null
        if (!validUri(server) || !validUri(mesh) || !validUri(request)) return null
        fun port(uri: URI) = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
        // Hosts compare case-insensitively. A request that already points at the mesh is rejected,
        // so it is never rewritten to itself.
        if (
            server.scheme != request.scheme ||
                !server.host.equals(request.host, true) ||
                port(server) != port(request) ||
                (mesh.scheme == request.scheme &&
                    mesh.host.equals(request.host, true) &&
                    port(mesh) == port(request))
        ) return null
        val base = (server.rawPath ?: "").trimEnd('/')
        val path = request.rawPath ?: ""
        // The path must equal the base or sit below it: base /app accepts /app and /app/x but not
        // /apps.
        if (base.isNotEmpty() && path != base && !path.startsWith("$base/")) return null
        mesh.toString().trimEnd('/') +
            path.removePrefix(base) +
            (request.rawQuery?.let { "?$it" } ?: "") +
            (request.rawFragment?.let { "#$it" } ?: "")
    }.getOrNull()
