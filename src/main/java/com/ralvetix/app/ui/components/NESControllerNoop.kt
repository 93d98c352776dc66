/*
 * Provides one shared callback that does nothing when it is invoked.
 */
package com.ralvetix.app.ui.components

internal val nesControllerNoop: () -> Unit = {}
