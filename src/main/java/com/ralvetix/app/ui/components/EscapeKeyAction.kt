/*
 * Builds a no-argument callback that sends the key name "Escape" to onKey.
 */
package com.ralvetix.app.ui.components

internal fun escapeKeyAction(onKey: (String) -> Unit): () -> Unit = {
    onKey("Escape")
}
