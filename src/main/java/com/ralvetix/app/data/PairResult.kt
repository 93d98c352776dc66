package com.ralvetix.app.data

import com.ralvetix.app.fips.FipsPairInfo

/**
 * Result of parsing an `archipelago://pair` QR code.
 */
sealed class PairResult {
    /** A valid pairing code; [fips] is set when the code carried FIPS details. */
    data class Success(val server: ServerEntry, val fips: FipsPairInfo? = null) : PairResult()
    /**
     * Not an archipelago pair URI, or v or url is missing or malformed.
     */
    object Invalid : PairResult()
    /** Well-formed QR but a pairing-format major version we don't understand. */
    object UnsupportedVersion : PairResult()
}
