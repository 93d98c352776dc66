package com.ralvetix.app.ui.components

import com.ralvetix.app.nostr.BunkerManager

// say(message, isError) updates the section's notice line.
internal suspend fun approve(say: (String, Boolean) -> Unit) {
    val ok = BunkerManager.approve()
    // The error flag is the inverse of success, so only failure shows as an error.
    say(if (ok) "Signed and sent." else "Could not send the signature.", !ok)
}
