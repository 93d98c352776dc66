/*
 * Cycles through the login background images, one per call to next, and keeps the visit count and
 * the chosen index in private shared preferences. current re-reads the stored index without
 * advancing the cycle.
 */
package com.ralvetix.app.ui.screens

import android.content.Context
import com.ralvetix.app.R

object CompanionBackgrounds {
    private const val PREFS = "companion_backgrounds"
    private const val VISITS = "visits"

    /** Index of the image last chosen by [next]. */
    private const val CURRENT = "current"
    private val loginImages =
        intArrayOf(
            R.drawable.bg_login_1,
            R.drawable.bg_login_2,
            R.drawable.bg_login_3,
            R.drawable.bg_login_4,
            R.drawable.bg_login_5,
            R.drawable.bg_login_6,
        )

    /** Reads [next]'s last selection without advancing the cycle. */
    fun current(context: Context): Int =
        imageAt(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(CURRENT, -1))

    fun next(context: Context): Int {
        val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val visits = preferences.getInt(VISITS, 0)
        // The first visit stores -1, which gives the fallback image. After that, visit 1 gives
        // index 0 and visit 7 gives (7 − 1) % 6 = 0, so the cycle wraps.
        val image = if (visits == 0) -1 else (visits - 1) % loginImages.size
        // apply writes asynchronously, and the image is returned at once.
        preferences.edit().putInt(VISITS, visits + 1).putInt(CURRENT, image).apply()
        return imageAt(image)
    }

    /**
     * Any index outside the array falls back to bg_synthwave, including -1 or a missing stored
     * value.
     */
    private fun imageAt(image: Int) = loginImages.getOrNull(image) ?: R.drawable.bg_synthwave
}
