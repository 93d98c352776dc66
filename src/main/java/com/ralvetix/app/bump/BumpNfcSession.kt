package com.ralvetix.app.bump

/**
 * State shared between BumpNfc (reader side) and BumpCardService (card side), which the system
 * starts on its own.
 */
object BumpNfcSession {
    @Volatile var exchange: BumpExchange? = null
    /** elapsedRealtime after which the card side stops answering. */
    @Volatile var expiresAt = 0L
    /** elapsedRealtime until which a reader is talking to the card side, so BumpNfc stays a card. */
    @Volatile var busyUntil = 0L

    fun clear() {
        exchange = null
        expiresAt = 0L
        busyUntil = 0L
    }
}
