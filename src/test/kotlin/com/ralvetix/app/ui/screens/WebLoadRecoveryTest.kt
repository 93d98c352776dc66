package com.ralvetix.app.ui.screens

import com.ralvetix.app.ui.screens.WebLoadRecovery.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WebLoadRecoveryTest {
    private val page = "http://127.0.0.1:8080/"

    @Test fun onlyTheCurrentGetLoadIsRetriedAndItsLateFinishIgnored() {
        val recovery = WebLoadRecovery()
        recovery.started(page)
        // A failure or finish of a load that is no longer current changes nothing.
        assertEquals(Action.IGNORE, recovery.failed("http://127.0.0.1:8080/old", "GET", true))
        assertEquals(Action.RETRY, recovery.failed(page, "GET", true))
        // The WebView reports a finish after the failure: the error is not taken back.
        assertFalse(recovery.finished(page))
        assertEquals(Action.IGNORE, recovery.failed(page, "GET", true))
        // A new load starts its own count; a form post is not sent again, nor a lasting failure.
        recovery.started("${page}login")
        assertEquals(Action.GIVE_UP, recovery.failed("${page}login", "POST", true))
        recovery.started(page)
        assertEquals(Action.GIVE_UP, recovery.failed(page, "GET", false))
        recovery.started(page)
        assertTrue(recovery.finished(page))
    }
}
