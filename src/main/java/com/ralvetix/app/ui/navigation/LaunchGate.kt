package com.ralvetix.app.ui.navigation

// Process-wide flag recording whether the node choice has been made.
internal object LaunchGate {
    /**
     * Volatile so a write on one thread is seen by other threads.
     */
    @Volatile var nodeChoiceMade = false
}
