/*
 * A stateless callback object that forwards each invocation to BunkerManager.unpair().
 */
package com.ralvetix.app.ui.components

import com.ralvetix.app.nostr.BunkerManager

internal object SignerSectionUnpairAction : () -> Unit {
    override fun invoke() {
        BunkerManager.unpair()
    }
}
