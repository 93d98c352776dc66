/*
 * Tests the gamepad layout, the standalone D-pad and the virtual keyboard by clicking their
 * labelled or content-described nodes and comparing the recorded key names in order. The D-pad
 * test also holds a direction with the Compose clock paused to check auto-repeat.
 */
package com.ralvetix.app.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NeoControlsTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)

    private val keys = mutableListOf<String>()

    @Test @Config(qualifiers = "w891dp-h411dp-land")
    fun gamepadLayoutSendsKeys() {
        compose.setContent { GamepadLayout(onKey = { keys += it }, onThreeFingerHold = {}) }
        // L and R send Prior and Next, while SELECT and START send the same Escape and Return as
        // esc and enter.
        listOf("esc", "tab", "enter", "bksp", "L", "SELECT", "START", "R").forEach { compose.onNodeWithText(it).performClick() }
        listOf("Up", "Left").forEach { compose.onNodeWithContentDescription(it).performClick() }
        assertEquals(
            listOf("Escape", "Tab", "Return", "BackSpace", "Prior", "Escape", "Return", "Next", "Up", "Left"),
            keys,
        )
    }

    @Test fun dPadSendsAndRepeatsDirections() {
        compose.setContent { DPad(onDirection = { keys += it }) }
        listOf("Up", "Down", "Left", "Right").forEach { compose.onNodeWithContentDescription(it).performClick() }
        assertEquals(listOf("Up", "Down", "Left", "Right"), keys)
        keys.clear()

        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Down").performTouchInput { down(center) }
        // With the clock paused, a 750 ms hold is expected to give one press plus repeats, at
        // least three in all.
        compose.mainClock.advanceTimeBy(750)
        compose.onNodeWithContentDescription("Down").performTouchInput { up() }
        compose.mainClock.advanceTimeBy(500)
        assertTrue("repeats: $keys", keys.size >= 3 && keys.all { it == "Down" })
    }

    @Test fun virtualKeyboardSendsKeys() {
        compose.setContent { VirtualKeyboard(onKey = { keys += it }) }
        // ⇧ applies to one letter, so A is upper case and s is not; this keyboard sends "A" itself
        // rather than a "shift+a" chord.
        listOf("q", "⇧", "A", "s", ",", "space", "⏎", "⌫", "123", "1", "#+=", "[", "ABC", "w")
            .forEach { compose.onNodeWithText(it).performClick() }
        assertEquals(listOf("q", "A", "s", "comma", "space", "Return", "BackSpace", "1", "[", "w"), keys)
    }
}
