package com.ralvetix.app.ui.screens

/**
 * Shared callback that does nothing, used where no action is wired.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
