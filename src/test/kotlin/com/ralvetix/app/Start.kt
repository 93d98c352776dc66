package com.ralvetix.app

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvetix.stubs.node.NodeStandIn
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test (surefire skips it): Robolectric is its host here. Starts the node
 * stand-in beside the app, launches MainActivity as on a fresh install and prints what the first
 * screen shows, then opens the node's pairing link and prints where the dashboard went. Screenshots
 * go to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        animatorScale(0f)
        val node = NodeStandIn("archipelago").start()
        println("node stand-in on http://127.0.0.1:${node.port} (password: archipelago)")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { show(it, "start") }
            val link = "archipelago://pair?v=1&url=http://127.0.0.1:${node.port}&pw=archipelago&name=Stand-in"
            println("opening $link")
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                show(it, "paired")
                val kiosk = it.window.decorView.descendants().filterIsInstance<WebView>().firstOrNull()
                println("dashboard: ${kiosk?.let { view -> shadowOf(view).lastLoadedUrl }}")
            }
        }
        node.stop()
    }

    private fun show(activity: Activity, name: String) {
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        println("$name screen: ${activity.semanticsNodes().flatMap { it.texts() }}")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }
}

/**
 * Animations off (0) or on (1), as for any UI test: the app then shows its reduced-motion screens,
 * whose endless animations would otherwise keep the main looper from ever going idle.
 */
internal fun animatorScale(scale: Float) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, scale)
    ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, scale)
}

/** This view and every view under it. */
internal fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** The semantics nodes of every Compose root in the activity's window, merged as a reader meets them unless [merged] is false. */
internal fun Activity.semanticsNodes(merged: Boolean = true): List<SemanticsNode> {
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    return window.decorView.descendants().filterIsInstance<ViewRootForTest>().flatMap {
        all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
    }
}

/** The text a node shows, field contents included. */
internal fun SemanticsNode.texts(): List<String> = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
    listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

fun main() {
    val result = JUnitCore.runClasses(LaunchApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
