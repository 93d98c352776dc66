package com.ralvetix.app.ui.navigation

import androidx.compose.runtime.Composable

/**
 * INTERIM, to be deleted when NavGraph.kt leaves build/left-out.txt (issue 13): stands in for
 * NavGraph.kt's AppNavHost, with MainActivity's call, because MainActivity, CloudVideoPip,
 * KioskWebViewClient and WebViewScreen form one compile cycle with NavGraph.kt
 * (WebViewScreen -> CloudVideoPip -> MainActivity -> AppNavHost -> WebViewScreen). It shows nothing.
 */
@Composable
fun AppNavHost(
    pairUri: String? = null,
    onPairUriConsumed: () -> Unit = {},
    onReady: () -> Unit = {},
    onRetryLaunch: () -> Unit = {},
) = Unit
