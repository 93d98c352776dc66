/*
 * A callable that starts shareCompanionApk in a new coroutine on the given scope, so invoke
 * returns at once and the work is bound to that scope's lifetime.
 */
package com.ralvetix.app.ui.screens

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareApkAction(
    private val scope: CoroutineScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch { shareCompanionApk(context) }
    }
}
