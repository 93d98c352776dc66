package com.ralvetix.app.ui.screens

/**
 * Single shared empty callback; invoking it has no effect.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
