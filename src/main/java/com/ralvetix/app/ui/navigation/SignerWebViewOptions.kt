package com.ralvetix.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/**
 * Nav options that pop up to id 0, inclusive, before navigating.
 */
internal object SignerWebViewOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptionsBuilder: NavOptionsBuilder) {
        navOptionsBuilder.popUpTo(0) { inclusive = true }
    }
}

/** Nav options for opening the web view from a signer link: a fresh back stack. */
internal fun NavOptionsBuilder.popToWebView() = SignerWebViewOptions(this)
