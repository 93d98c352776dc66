package com.ralvetix.app.ui.screens

/**
 * Load recovery for the kiosk WebView's main frame. A transient failure of the current load (GET
 * only, as a retry loads the URL again) is retried up to [maxRetries] times, then the load gives up
 * to the error view. Finishes and failures of anything but the current load are ignored, and so is
 * the finish the WebView reports after a failed load.
 */
class WebLoadRecovery(private val maxRetries: Int = 2) {
    enum class Action { IGNORE, RETRY, GIVE_UP }

    private var current: String? = null
    private var failed = false
    private var retries = 0

    /** A main-frame load of [url] starts; only the retry of a failed load keeps its count. */
    fun started(url: String?) {
        if (!failed || url != current) retries = 0
        current = url
        failed = false
    }

    /** True when [url] is the current load and it finished without failing. */
    fun finished(url: String?): Boolean {
        if (failed || url != current) return false
        retries = 0
        return true
    }

    fun failed(url: String?, method: String?, transient: Boolean): Action {
        if (failed || url != current) return Action.IGNORE
        failed = true
        if (transient && method.equals("GET", ignoreCase = true) && retries < maxRetries) {
            retries++
            return Action.RETRY
        }
        // Given up: a load the user starts again from the error view gets its retries afresh.
        retries = 0
        return Action.GIVE_UP
    }
}
