/*
 * Hides the scanner by clearing the shared visibility flag it was given.
 */
package com.ralvetix.app.ui.screens

internal class ScannerCloseAction(
    private val showScannerState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showScannerState.value = false
    }
}
