/*
 * Waits 500 ms, then sends dir every 90 ms. The loop never ends by itself and stops only when its
 * coroutine is cancelled.
 */
package com.ralvetix.app.ui.components

import kotlinx.coroutines.delay

internal suspend fun repeatDirection(
    onDir: (String) -> Unit,
    dir: String,
) {
    delay(500) // delay before auto-repeat
    while (true) {
        onDir(dir)
        delay(90) // auto-repeat interval
    }
}
