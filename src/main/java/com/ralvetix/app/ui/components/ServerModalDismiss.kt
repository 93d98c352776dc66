package com.ralvetix.app.ui.components

/** Forwards to [onDismiss] when invoked. */
internal class ServerModalDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each invocation calls onDismiss again; nothing here limits it to once.
        onDismiss()
    }
}
