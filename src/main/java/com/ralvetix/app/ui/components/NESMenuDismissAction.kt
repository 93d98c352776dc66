/*
 * Function object that forwards each call to the wrapped dismiss callback.
 */
package com.ralvetix.app.ui.components

internal class NESMenuDismissAction(
  private val onDismiss: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onDismiss()
  }
}
