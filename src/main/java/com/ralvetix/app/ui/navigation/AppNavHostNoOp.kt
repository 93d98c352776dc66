/*
 * Holds a private function object whose invocation does nothing.
 */
package com.ralvetix.app.ui.navigation

private object AppNavHostNoOp : () -> Unit {
    override fun invoke() {}
}
