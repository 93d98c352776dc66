package com.ralvetix.app.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        fun tap(vararg labels: String) = labels.forEach { compose.onNodeWithText(it).performClick() }

        tap("q")
        tap("⇧", "A", "s")             // one-shot shift
        tap("⇧", "⇧", "D", "F", "⇪", "g") // caps lock, then released
        tap("Ctrl", "c", "v")           // Ctrl arms one chord
        tap("Ctrl", "⇧", "X")           // Ctrl and shift together
        tap("space", ",", ".", "⏎", "⌫")
        tap("123", "1", "#+=", "[", "123", "2", "ABC", "q")
        assertEquals(
            listOf(
                "q", "shift+a", "s", "shift+d", "shift+f", "g", "ctrl+c", "v", "ctrl+shift+x",
                "space", "comma", "period", "Return", "BackSpace", "1", "[", "2", "q",
            ),
            keys,
        )
    }
}
