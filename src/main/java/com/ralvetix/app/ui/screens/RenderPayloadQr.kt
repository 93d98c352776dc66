/*
 * Renders any payload string to a QR bitmap through renderQr; unlike loadApkQr, it runs on the
 * caller's thread.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap

internal fun renderPayloadQr(qrPayload: String): Bitmap? = renderQr(qrPayload)
