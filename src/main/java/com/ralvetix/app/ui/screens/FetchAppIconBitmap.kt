/*
 * Gets the app icon bitmap by passing its string to fetchBitmap.
 */
package com.ralvetix.app.ui.screens

import android.graphics.Bitmap

internal suspend fun fetchAppIconBitmap(appIcon: String): Bitmap? = fetchBitmap(appIcon)
