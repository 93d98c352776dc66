/*
 * Lets a Compose DisposableEffect dispose the native signer when the effect leaves composition. A
 * null signer does nothing.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class NativeSignerDisposable(
    private val nativeSigner: NativeSignerBridge?,
) : DisposableEffectResult {
    override fun dispose() { nativeSigner?.dispose() }
}
