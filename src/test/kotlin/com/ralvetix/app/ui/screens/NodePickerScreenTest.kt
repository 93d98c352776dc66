/*
 * Checks that the node picker lists saved servers and reports the tapped one. The outer rule
 * registers ComponentActivity in the shadow package manager before the compose rule runs.
 */
package com.ralvetix.app.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.data.ServerEntry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodePickerScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test fun listsSavedNodesAndPicksOne() {
        val home = ServerEntry("127.0.0.1", false, "8080", name = "Home")
        val lab = ServerEntry("localhost", true, "8443", name = "Lab")
        var picked: ServerEntry? = null
        compose.setContent { NodePickerScreen(listOf(home, lab), home, { picked = it }, {}) }
        compose.onNodeWithText("Home").assertExists()
        compose.onNodeWithText("https://localhost:8443").assertExists()
        compose.onNodeWithText("Lab").performClick()
        // Tapping Lab hands exactly that entry to the pick callback.
        assertEquals(lab, picked)
    }
}
