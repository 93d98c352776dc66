/*
 * Reduces URLs to lowercase origins and accepts a page message only when its main-frame sender's
 * origin is allowed and matches the page's current origin.
 */
package com.ralvetix.app.ui.screens

import java.net.URI
import java.util.Locale

// Normalizes a URL to "scheme://host[:port]", omitting the scheme's default port; null for anything not plain http(s).
fun cloudVideoOrigin(value: String?): String? = runCatching {
    val uri = URI(value ?: return null)
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    if (scheme !in setOf("http", "https") || uri.userInfo != null) return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    val port = uri.port.takeUnless { it == -1 || it == if (scheme == "https") 443 else 80 }
    "$scheme://$host${port?.let { ":$it" } ?: ""}"
}.getOrNull()

fun cloudVideoSenderAllowed(
    currentUrl: String?,
    source: String,
    allowed: Set<String>,
    mainFrame: Boolean,
): Boolean {
    // A null or unparsable source never matches, since origin must be non-null.
    val origin = cloudVideoOrigin(source)
    return mainFrame && origin != null && origin in allowed && cloudVideoOrigin(currentUrl) == origin
}
