/*
 * Invoking an instance sets the shared flag to false.
 */
package com.ralvetix.app.ui.screens

import androidx.compose.runtime.MutableState

/** Hides the update bump. */
private class DismissBumpAction(private val showBump: MutableState<Boolean>) {
    operator fun invoke() {
        dismissBump()
    }

    fun dismissBump() {
        // Repeated calls leave it false.
        showBump.value = false
    }
}
