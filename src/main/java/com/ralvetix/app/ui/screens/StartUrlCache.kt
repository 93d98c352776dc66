/*
 * Two-level cache of origins keyed by an address pair. Reads check the in-memory map first and
 * fall back to SharedPreferences. Writes and removals update both.
 */
package com.ralvetix.app.ui.screens

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

/**
 * Caches the last working origin for each (LAN, mesh) address pair (in memory + SharedPreferences).
 */
internal object StartUrlCache {
    private const val STORE = "start_url_cache"
    private val lastGood = ConcurrentHashMap<String, String>()

    fun get(context: Context, key: String): String? {
        lastGood[key]?.let { return it }
        val sp = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val fromDisk = sp.getString(key, null)
        // A disk hit is copied into memory so later reads for this key skip SharedPreferences, but
        // a miss is not cached.
        if (fromDisk != null) lastGood[key] = fromDisk
        return fromDisk
    }

    fun put(context: Context, key: String, origin: String) {
        lastGood[key] = origin
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
            .putString(key, origin)
            .apply()
    }

    fun invalidate(context: Context, key: String) {
        lastGood.remove(key)
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
            .remove(key)
            .apply()
    }

    /** Forgets every remembered origin, in memory and on disk. */
    fun clear(context: Context) {
        lastGood.clear()
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * A null mesh URL becomes empty, so key("a", null) and key("a", "") both give "a|".
     */
    fun key(lanUrl: String, meshUrl: String?): String = "$lanUrl|${meshUrl.orEmpty()}"
}
