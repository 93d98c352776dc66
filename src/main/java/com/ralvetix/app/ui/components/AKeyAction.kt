/*
 * Builds a no-argument callback that sends the key name "a" to onKey.
 */
package com.ralvetix.app.ui.components

internal fun aKeyAction(onKey: (String) -> Unit): () -> Unit = {
    onKey("a")
}
