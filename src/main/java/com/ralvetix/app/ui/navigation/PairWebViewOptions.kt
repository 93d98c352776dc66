package com.ralvetix.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/**
 * Nav options that pop up to id 0, inclusive, before navigating.
 */
internal object PairWebViewOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptionsBuilder: NavOptionsBuilder) {
        navOptionsBuilder.popUpTo(0) { inclusive = true }
    }
}

/** Nav options for opening the web view from a pair link. */
internal fun NavOptionsBuilder.webViewOptions() = PairWebViewOptions(this)
