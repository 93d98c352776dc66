/*
 * Tests the NES on-screen keyboard and its trackpad. The first test taps keys in a fixed script
 * and compares the emitted names, covering one-shot shift, caps lock, Ctrl chords and the letter,
 * number and symbol layers. The second test swaps the trackpad's hold callback after the first
 * composition and checks that the newest one runs.
 */
package com.ralvetix.app.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NESKeyboardTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)

    @Test fun lettersShiftCapsCtrlAndLayers() {
        val keys = mutableListOf<String>()
        compose.setContent { NESKeyboard(onKey = { keys += it }) }
        // Clicks each label in order; some labels exist only in one mode, such as "A" while shift
        // is on.
        fun tap(vararg labels: String) = labels.forEach { compose.onNodeWithText(it).performClick() }

        tap("q")
        tap("⇧", "A", "s")             // one-shot shift
        // Two shift taps lock caps, so D and F are shifted; ⇪ releases the lock and g comes out
        // plain.
        tap("⇧", "⇧", "D", "F", "⇪", "g") // caps lock, then released
        tap("Ctrl", "c", "v")           // Ctrl arms one chord
        tap("Ctrl", "⇧", "X")           // Ctrl and shift together
        tap("space", ",", ".", "⏎", "⌫")
        // "123" opens numbers, "#+=" symbols, "123" returns to numbers and "ABC" back to letters.
        tap("123", "1", "#+=", "[", "123", "2", "ABC", "q")
        // Named keys are sent as names, so "," becomes "comma" and ⏎ becomes "Return".
        assertEquals(
            listOf(
                "q", "shift+a", "s", "shift+d", "shift+f", "g", "ctrl+c", "v", "ctrl+shift+x",
                "space", "comma", "period", "Return", "BackSpace", "1", "[", "2", "q",
            ),
            keys,
        )
    }

    @Test fun aStillThreeFingerHoldOnTheTrackpadCallsTheLatestCallback() {
        val holds = mutableListOf<String>()
        var onHold by mutableStateOf<() -> Unit>({ holds += "first" })
        compose.setContent { Trackpad(onMove = { _, _ -> }, onClick = {}, onScroll = {}, onThreeFingerHold = onHold, modifier = Modifier.fillMaxSize()) }
        // Replaced after setContent, so only a trackpad that reads the latest lambda records
        // "second".
        onHold = { holds += "second" }
        compose.waitForIdle()
        compose.onRoot().performTouchInput { down(0, center); down(1, center + Offset(40f, 0f)); down(2, center + Offset(80f, 0f)) }
        // held perfectly still past 500 ms, on the wall clock the hold reads and the screen's clock
        Thread.sleep(600)
        // Both clocks move: the sleep covers the wall clock the hold reads, and mainClock the
        // frames Compose runs.
        compose.mainClock.advanceTimeBy(600)
        compose.onRoot().performTouchInput { up(0); up(1); up(2) }
        compose.waitForIdle()
        assertEquals(listOf("second"), holds)
    }
}
