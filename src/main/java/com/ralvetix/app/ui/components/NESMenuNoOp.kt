/*
 * Do-nothing () -> Unit singleton, the counterpart of MenuPanelNoOp.
 */
package com.ralvetix.app.ui.components

internal object NESMenuNoOp : () -> Unit {
  override fun invoke() = Unit
}
