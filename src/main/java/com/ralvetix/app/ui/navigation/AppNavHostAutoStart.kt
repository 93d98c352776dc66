package com.ralvetix.app.ui.navigation

import android.content.Context

import com.ralvetix.app.fips.FipsManager

import kotlinx.coroutines.CoroutineScope

/**
 * Ignores the passed coroutine scope; only forwards the context to FipsManager.
 */
private class AppNavHostAutoStart(private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        FipsManager.autoStartIfReady(context)
    }
}
