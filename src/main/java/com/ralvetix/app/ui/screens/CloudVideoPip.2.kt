package com.ralvetix.app.ui.screens

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ralvetix.app.MainActivity
import java.net.URI
import java.util.Locale

// Normalizes a URL to "scheme://host[:port]", omitting the scheme's default port; null for anything not plain http(s).
fun cloudVideoOrigin(value: String?): String? = runCatching {
    val uri = URI(value ?: return null)
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    // Origins that carry credentials (user@host) are rejected outright, so they can never match an
    // allowed entry.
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
    val origin = cloudVideoOrigin(source)
    // All three must hold: a main-frame sender, an allowed origin, and a page currently loaded at
    // that same origin.
    return mainFrame && origin != null && origin in allowed && cloudVideoOrigin(currentUrl) == origin
}

private fun Context.pipActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.takeIf { it !== this }?.pipActivity()
    else -> null
}

@Composable
fun rememberCloudVideoPip(fullscreen: WebViewFullscreen): CloudVideoPip {
    val owner = LocalContext.current.pipActivity()
    val pip = remember(owner, fullscreen) { CloudVideoPip(owner, fullscreen) }
    DisposableEffect(pip) {
        owner?.cloudVideoPip = pip
        onDispose {
            // Only clear the slot if it still holds this instance; a newer one from changed keys
            // may already be installed.
            if (owner != null && owner.cloudVideoPip == pip) owner.cloudVideoPip = null
            pip.dispose()
        }
    }
    return pip
}
