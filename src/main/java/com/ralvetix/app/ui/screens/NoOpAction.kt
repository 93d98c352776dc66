/*
 * Singleton do-nothing callback, usable wherever a () -> Unit is required.
 */
package com.ralvetix.app.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
