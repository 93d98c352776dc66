package com.ralvetix.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val bitmapClient = OkHttpClient()

/** The image at [url], decoded; null on any failure (bad URL, network, HTTP error, not an image). */
internal suspend fun fetchBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        bitmapClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) BitmapFactory.decodeStream(response.body?.byteStream()) else null
        }
    }.getOrNull()
}
