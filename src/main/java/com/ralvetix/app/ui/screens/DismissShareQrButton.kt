/*
 * A callable that hides the share-QR view by setting the shared state flag to false.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissShareQrButton(private val showShareQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showShareQr.value = false
    }
}
