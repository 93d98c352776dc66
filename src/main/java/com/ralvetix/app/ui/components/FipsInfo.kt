/*
 * Holds one snapshot of availability, run state, npub, mesh address and peer count.
 */
package com.ralvetix.app.ui.components

internal data class FipsInfo(val available: Boolean, val running: Boolean, val npub: String, val meshAddress: String, val peerCount: Int)
