/*
 * Compose effect cleanup that only clears the socket's onExternalOpen callback and does not
 * disconnect.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.ralvetix.app.network.InputWebSocket

internal class WebSocketDisposable(private val ws: InputWebSocket) : DisposableEffectResult {
    override fun dispose() {
        ws.onExternalOpen = null
    }
}
