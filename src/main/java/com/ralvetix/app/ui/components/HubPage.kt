package com.ralvetix.app.ui.components

/**
 * Reordering these constants changes their ordinals and their iteration order.
 */
internal enum class HubPage { HUB, NODES, FIPS, BACKUP, SIGNER, AUDIO }
