/*
 * Runs FipsManager.autoStartIfReady with a stored Context as a suspending function of a
 * CoroutineScope; fipsNodeWork invokes it on its receiver scope, which the call itself ignores.
 */
package com.ralvetix.app.ui.navigation

import android.content.Context

import com.ralvetix.app.fips.FipsManager

import kotlinx.coroutines.CoroutineScope

internal class AppNavHostAutoStart(private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        FipsManager.autoStartIfReady(context)
    }
}

/** The FIPS wake-up NavGraph runs for a FIPS node. */
internal suspend fun CoroutineScope.fipsNodeWork(context: Context) = AppNavHostAutoStart(context)(this)
