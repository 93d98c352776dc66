/*
 * Renders a QR bitmap for a fixed APK download URL and publishes the result into the given state.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadApkQr(dlQr: MutableState<Bitmap?>) {
    val url = "http://203.0.113.10:2100/packages/archipelago-companion.apk"
    // renderQr runs on Dispatchers.Default so the UI thread is not blocked; the result, which may
    // be null, is assigned once control returns to the caller's context.
    dlQr.value = withContext(Dispatchers.Default) { renderQr(url) }
}
