package com.ralvetix.app.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/** Holds a URI waiting to be handed to the signer; null when none is pending. */
object SignerLaunch {
    /**
     * Setting the same URI twice emits once, since StateFlow drops equal values.
     */
    val pendingUri = MutableStateFlow<String?>(null)
}
