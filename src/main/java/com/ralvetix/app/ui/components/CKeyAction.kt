/*
 * Builds a no-argument callback that sends the key name "c" to onKey.
 */
package com.ralvetix.app.ui.components

internal fun cKeyAction(onKey: (String) -> Unit): () -> Unit = {
    onKey("c")
}
