package com.ralvetix.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * A callable that hides the share-QR dialog by setting the shared state flag to false.
 */
internal class DismissShareQrDialog(private val showShareQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showShareQr.value = false
    }
}
