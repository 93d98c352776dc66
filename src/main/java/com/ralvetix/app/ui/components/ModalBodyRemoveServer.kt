/*
 * Binds one server entry to a removal callback, so it can be passed anywhere a plain no-argument
 * function is expected.
 */
package com.ralvetix.app.ui.components

import com.ralvetix.app.data.ServerEntry

/** Removes [server] through [onRemoveServer] when invoked. */
internal class ModalBodyRemoveServer(
    private val onRemoveServer: (ServerEntry) -> Unit,
    private val server: ServerEntry,
) : () -> Unit {
    override fun invoke() {
        onRemoveServer(server)
    }
}
