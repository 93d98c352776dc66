package com.ralvetix.app.ui.screens

import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.core.app.ActivityOptionsCompat
import org.robolectric.Shadows.shadowOf

/** Every picker launched in [content] comes back with what [picked] gives, as if the user chose it. */
@Composable
fun PickerAnswers(picked: () -> Uri?, content: @Composable () -> Unit) {
    val owner = remember { object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) {
                dispatchResult(requestCode, picked())
            }
        }
    } }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
}

/**
 * Waits (the machine is shared: generously) for [done], running the main looper's tasks in between, as
 * the work that background threads hand back to the screen lands there.
 */
fun waitOnMain(compose: ComposeContentTestRule, done: () -> Boolean) =
    compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
