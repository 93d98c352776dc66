/*
 * Checks a version-1 "state" JSON message and turns it into a snapshot of audio playback: session,
 * sequence, title, play state, position, duration, navigation and shuffle flags, and optional
 * artwork. Each check goes through require, so a failed check throws IllegalArgumentException, and
 * a missing required key makes org.json throw JSONException.
 */
package com.ralvetix.app.ui.screens

import org.json.JSONException
import org.json.JSONObject

internal data class CompanionAudioState(
    val session: String,
    val sequence: Long,
    val title: String,
    val playing: Boolean,
    val position: Double,
    val duration: Double,
    val previous: Boolean,
    val next: Boolean,
    val shuffle: Boolean,
    val shuffled: Boolean,
    val artwork: String,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(value: JSONObject): CompanionAudioState {
            // Both the version and the action are checked before any other field is read.
            require(
                value.optInt("version") == 1 &&
                    value.getString("action") == "state"
            )
            val session = value.getString("session")
            // The session must be exactly 36 characters, each a lowercase hex digit or a hyphen.
            require(session.matches(Regex("[0-9a-f-]{36}")))
            val sequence = value.getLong("sequence")
            // The upper bound is 2^53 − 1, the largest integer a double holds exactly.
            require(sequence in 0..9007199254740991L)
            val position = value.getDouble("position")
            val duration = value.getDouble("duration")
            // Position is checked against the parsed duration, so a duration of 0 allows only
            // position 0.
            require(
                !position.isInfinite() &&
                    !position.isNaN() &&
                    !duration.isInfinite() &&
                    !duration.isNaN() &&
                    duration in 0.0..604800.0 &&
                    position in 0.0..duration
            )
            val title = value.getString("title")
            require(title.length <= 512)
            // Artwork may be absent, which gives an empty string. A non-empty value must be a JPEG
            // data URL, and the length limit counts the prefix too.
            val artwork = value.optString("artwork", "")
            require(
                artwork.length <= 90000 &&
                    (artwork.isEmpty() || artwork.startsWith("data:image/jpeg;base64,"))
            )
            // A missing "playing" throws, while the four navigation and shuffle flags default to
            // false when absent.
            return CompanionAudioState(
                session,
                sequence,
                title,
                value.getBoolean("playing"),
                position,
                duration,
                value.optBoolean("previous"),
                value.optBoolean("next"),
                value.optBoolean("shuffle"),
                value.optBoolean("shuffled"),
                artwork,
            )
        }
    }
}
