/*
 * Shared do-nothing callback for any () -> Unit parameter.
 */
package com.ralvetix.app.ui.components

internal object MenuPanelNoOp : () -> Unit {
  override fun invoke() = Unit
}
