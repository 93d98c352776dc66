/*
 * Builds a no-argument callback that sends the key name "b" to onKey.
 */
package com.ralvetix.app.ui.components

internal fun bKeyAction(onKey: (String) -> Unit): () -> Unit = {
    onKey("b")
}
