/*
 * Builds a NativeSignerBinding from the app URL. The broker origin is the first of the mesh URL,
 * then the server URL, that shares the app's host, and the app identity is chosen by the app's
 * port. Any unmatched case or thrown exception gives null.
 */
package com.ralvetix.app.ui.screens

import java.net.URI

/** Derives the first-party app identity and the broker origin on the same host. */
fun nativeSignerBinding(
    appUrl: String,
    serverUrl: String,
    meshUrl: String?,
): NativeSignerBinding? {
    return runCatching {
        val appOrigin = cloudVideoOrigin(appUrl) ?: return null
        val app = URI(appOrigin)
        // The host comparison ignores case, and ports may differ.
        val brokerOrigin =
            listOfNotNull(meshUrl, serverUrl)
                .mapNotNull(::cloudVideoOrigin)
                .firstOrNull { origin ->
                    URI(origin).host.equals(app.host, ignoreCase = true)
                } ?: return null
        // The port selects the appId and appName pair. An unlisted port returns null, as does a
        // URI without a port, since URI reports it as -1.
        val identity = when (app.port) {
            8337 -> "archipelago-source" to "GitWorkshop"
            8189 -> "kithmoot" to "KithMoot"
            8095 -> "podsteadr" to "Podsteadr"
            7778 -> "indeedhub" to "IndeeHub"
            8191 -> "blossom" to "Blossom"
            1337 -> "gashboard" to "Gashboard"
            else -> return null
        }
        NativeSignerBinding(appOrigin, brokerOrigin, identity.first, identity.second)
    }.getOrNull()
}
