package com.ralvetix.app.ui.components

/**
 * Each invocation of the returned lambda sends one "b" event.
 */
private fun bKeyAction(onKey: (String) -> Unit): () -> Unit = {
    onKey("b")
}
