/*
 * Picks the loader title: a non-blank app name, else the trimmed page title, else the fallback.
 */
package com.ralvetix.app.ui.screens

fun appLoaderTitle(appName: String?, pageTitle: String?, fallback: String): String {
    appName?.trim()?.takeIf { it.isNotEmpty() }?.let {
        return it
    }
    val title = pageTitle?.trim().orEmpty()
    if (title.isEmpty() || "://" in title || title.startsWith("[") ||
        title.matches(Regex("""^\d+(\.\d+){3}(:\d+)?$"""))
    ) return fallback
    return title
}
