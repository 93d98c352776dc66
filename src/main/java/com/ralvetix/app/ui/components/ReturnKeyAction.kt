/*
 * Builds a no-argument callback that sends the key name "Return" to onKey.
 */
package com.ralvetix.app.ui.components

internal fun returnKeyAction(onKey: (String) -> Unit): () -> Unit = {
    onKey("Return")
}
