/*
 * Checks both NES controller layouts by recording their key callbacks and counters. The portrait
 * and landscape tests run at fixed screen qualifiers and share two scripts. pressButtonsAndDPad
 * covers labelled buttons, D-pad taps, the centre dead zone and hold-to-repeat under a paused
 * Compose clock. pillStyleGearAndHold covers the player pill, the style and settings buttons, and
 * a three-finger hold that opens the menu.
 */
package com.ralvetix.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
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
class NESControllerTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hostedComposeRule(compose)

    /**
     * JUnit makes a new instance for each test, so these recorders start empty in every test.
     */
    private val keys = mutableListOf<String>()
    private var menus = 0
    private var players = 0
    private var styles = 0

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun portraitButtonsAndDPadSendTheirKeys() {
        compose.setContent { NESPortraitController(onKey = { keys += it }, onMenu = { menus++ }) }
        // The portrait layout sends its labels unchanged, while the landscape one maps the same
        // buttons to key names such as Escape and Return.
        pressButtonsAndDPad(mapOf("A" to "A", "B" to "B", "C" to "C", "SELECT" to "SELECT", "START" to "START"))
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun portraitPillStyleGearAndHold() {
        compose.setContent {
            NESPortraitController(
                playerId = 2, onKey = { keys += it }, onMenu = { menus++ },
                onPlayerToggle = { players++ }, onToggleStyle = { styles++ },
            )
        }
        // With playerId = 2 the portrait pill is expected to read "P3"; the landscape default is
        // expected to read "P1".
        pillStyleGearAndHold(pill = "P3")
    }

    @Test @Config(qualifiers = "w891dp-h411dp-land")
    fun landscapeButtonsAndDPadSendTheirKeys() {
        compose.setContent { NESController(onKey = { keys += it }, onOpenModal = { menus++ }) }
        pressButtonsAndDPad(mapOf("A" to "a", "B" to "b", "C" to "c", "SELECT" to "Escape", "START" to "Return"))
    }

    @Test @Config(qualifiers = "w891dp-h411dp-land")
    fun landscapePillStyleGearAndHold() {
        compose.setContent {
            NESController(
                onKey = { keys += it }, onOpenModal = { menus++ },
                onTogglePlayer = { players++ }, onToggleStyle = { styles++ },
            )
        }
        pillStyleGearAndHold(pill = "P1")
    }

    private fun pressButtonsAndDPad(buttons: Map<String, String>) {
        // mapOf keeps insertion order, so the clicks and the expected values line up one to one.
        buttons.keys.forEach { compose.onNodeWithText(it).performClick() }
        assertEquals(buttons.values.toList(), keys)
        keys.clear()

        val pad = compose.onNodeWithContentDescription("D-pad")
        pad.performTouchInput {
            for (p in listOf(topCenter, bottomCenter, centerLeft, centerRight)) {
                // Presses 30% of the way from each edge towards the centre; for topCenter (w/2, 0)
                // that is (w/2, 0.15·h), well inside the Up zone.
                down(p + (center - p) * 0.3f)
                up()
            }
            // the centre is a dead zone
            down(center)
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf("Up", "Down", "Left", "Right"), keys)
        keys.clear()

        // held: one at once, then repeats after 500 ms until release
        compose.mainClock.autoAdvance = false
        // autoAdvance is off, so repeats happen only when the clock is advanced by hand.
        pad.performTouchInput { down(centerRight + (center - centerRight) * 0.3f) }
        // Held for 800 ms, the press gives one key at once and repeats after 500 ms, so at least
        // three keys are expected in total.
        compose.mainClock.advanceTimeBy(800)
        pad.performTouchInput { up() }
        // This extra 500 ms after release lets pending frames run before counting.
        compose.mainClock.advanceTimeBy(500)
        assertTrue("repeats: $keys", keys.size >= 3 && keys.all { it == "Right" })
        val afterRelease = keys.size
        compose.mainClock.advanceTimeBy(500)
        // No further keys arrive once the finger is up, so the repeat stopped on release.
        assertEquals(afterRelease, keys.size)
    }

    private fun pillStyleGearAndHold(pill: String) {
        compose.onNodeWithText(pill).performClick()
        compose.onNodeWithContentDescription("Controller style").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Each of the pill, style and settings buttons fired once.
        assertEquals(listOf(1, 1, 1), listOf(players, styles, menus))

        // three fingers in the outer margin, held past 500 ms (the hold reads the wall clock)
        compose.onRoot().performTouchInput {
            // x = 8 px keeps all three fingers in the outer margin, spread at 30%, 50% and 70% of
            // the height.
            down(0, Offset(8f, height * 0.3f))
            down(1, Offset(8f, height * 0.5f))
            down(2, Offset(8f, height * 0.7f))
        }
        // A real sleep is used because the hold reads the wall clock, not the Compose test clock.
        Thread.sleep(600)
        compose.onRoot().performTouchInput {
            // Sends one small move after the wait; the expected result shows that a 2 px drift
            // still counts as a hold.
            moveBy(0, Offset(0f, 2f))
            up(0); up(1); up(2)
        }
        compose.waitForIdle()
        // Two menu opens: the gear tap and the three-finger hold.
        assertEquals(2, menus)
        assertTrue(keys.isEmpty())
    }
}
