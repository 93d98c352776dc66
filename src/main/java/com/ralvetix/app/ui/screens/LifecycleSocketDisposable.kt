/*
 * Cleanup result for a Compose disposable effect: on dispose it stops the lifecycle observer from
 * receiving events, then disconnects the socket.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

import com.ralvetix.app.network.InputWebSocket

private class LifecycleSocketDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val ws: InputWebSocket
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        ws.disconnect()
    }
}
