/*
 * Exercises WebViewScreen inside a small NavHost, against a NodeStandIn server on a loopback port.
 * Each test makes a ServerEntry active through ServerPreferences and sets the content. It then
 * finds the kiosk WebView in the activity's view tree and plays its WebViewClient callbacks by
 * hand through the Robolectric shadow, which records loads and scripts instead of running them.
 * Outcomes are read from the shadow's last loaded URL and evaluated script, StartUrlCache, the
 * preferences, started intents and the NavHost's current route. reset clears shared state before
 * each test and stop undoes it after.
 */
package com.ralvetix.app.ui.screens

import android.animation.ValueAnimator
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.descendants
import com.ralvetix.app.R
import com.ralvetix.app.bump.InkedBitmap
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.dataStore
import com.ralvetix.app.ui.components.SignerLaunch
import com.ralvetix.app.ui.components.hostedComposeRule
import com.ralvetix.stubs.node.NodeStandIn
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

/** The dashboard as a user meets it: WebViewScreen on an active node served by the node stand-in. */
@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = hostedComposeRule(compose)
    private val prefs = ServerPreferences(app)
    /**
     * Holds a quote, a backslash, a closing script tag and a newline. The sign-in script has to
     * escape each of them to keep the password one intact literal.
     */
    private val password = "pa\"ss\\word</script>\n"
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which stop
     * shuts down.
     */
    private val node = NodeStandIn(password).start()
    private val nodeUrl = "http://127.0.0.1:${node.port}"
    /**
     * Captured during composition so tests can read the current route.
     */
    private lateinit var nav: NavHostController

    private fun entry(port: Int = node.port, meshIp: String = "") =
        ServerEntry("127.0.0.1", false, port.toString(), password, "Home", meshIp)

    // Animations off, as for any UI test: the loading screen's particle sphere would otherwise keep
    // Compose busy while it gathers.
    private fun animatorScale(scale: Float) =
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, scale)

    /**
     * The hint is marked seen right after the clear so it does not cover the dashboard;
     * gestureHintShowsOnce clears again to see it. StartUrlCache and the pending signer URI live
     * outside the DataStore, so they are reset too. This keeps a cached origin or a signer page
     * from a previous test out of this one.
     */
    @Before fun reset() = runBlocking {
        animatorScale(0f)
        app.dataStore.edit { it.clear() }
        prefs.markGestureHintSeen()
        StartUrlCache.clear(app)
        SignerLaunch.pendingUri.value = null
    }

    @After fun stop() {
        // The duration scale is a static ValueAnimator setting, so it is restored for whatever
        // runs next.
        animatorScale(1f)
        finishKioskActivity()
        node.stop()
    }

    private fun show(server: ServerEntry) {
        runBlocking { prefs.setActiveServer(server) }
        compose.setContent {
            val navController = rememberNavController().also { nav = it }
            // NavGraph's scope runs on the main thread; the test's own composition dispatcher may not.
            val scope = rememberCoroutineScope { Dispatchers.Main }
            // Starts as null until the DataStore emits, so WebViewScreen first composes without a
            // server.
            val active by prefs.activeServer.collectAsState(initial = null)
            // Routes other than web_view render plain text, so navigation is checked by route
            // alone.
            NavHost(navController, "web_view") {
                composable("web_view") { WebViewScreen(active, navController, scope, prefs) }
                composable(
                    "remote_input?keyboard={keyboard}",
                    listOf(navArgument("keyboard") { type = NavType.BoolType; defaultValue = false }),
                ) { Text("remote") }
                composable("server_connect") { Text("connect") }
            }
        }
    }

    /**
     * Every WebView under the window's decor view. The kiosk is taken as the first, and a page
     * opened later in the in-app browser as the last.
     */
    private fun webViews() = compose.activity.window.decorView.descendants().filterIsInstance<WebView>()

    private fun kiosk() = webViews().first()
    private fun page() = shadowOf(kiosk())
    private fun client(): WebViewClient = page().webViewClient

    /** Waits for the kiosk to load a URL and returns it. */
    private fun loaded(): String {
        // Waits both for a WebView to exist and for its shadow to have recorded a load.
        compose.waitUntil(10_000) { webViews().isNotEmpty() && page().lastLoadedUrl != null }
        return page().lastLoadedUrl
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * A main-frame request carrying a user gesture; the method parameter lets a caller pass any
     * HTTP method.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::ERR"
    }

    /**
     * Three pointers go down 60 px apart and stay held; the MENU text is awaited after all three
     * lift.
     */
    private fun holdThreeFingers() {
        compose.onRoot().performTouchInput {
            down(0, center)
            down(1, center + Offset(60f, 0f))
            down(2, center + Offset(120f, 0f))
        }
        // The hold is timed by the wall clock.
        Thread.sleep(600)
        compose.onRoot().performTouchInput {
            moveBy(0, Offset(0f, 2f))
            up(0)
            up(1)
            up(2)
        }
        waitForText("MENU")
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private val unreachable get() = app.getString(R.string.server_unreachable)

    @Test fun lanOriginLoadsSignsInAndIsRememberedForTheNextStart() {
        show(entry())
        // The kiosk starts at the bare origin, with no trailing slash.
        assertEquals(nodeUrl, loaded())
        waitForText("Reaching Home")
        // The loading text stays up until the page finishes; the start and finish are played by
        // hand.
        client().onPageStarted(kiosk(), "$nodeUrl/", null)
        client().onPageFinished(kiosk(), "$nodeUrl/")
        gone("Reaching Home")
        val view = kiosk()
        // The sign-in script carries the password as one string literal that reads back whole.
        val script = page().lastEvaluatedJavascript
        // Captures the first double-quoted argument after the text ".call(field, ", stopping at
        // the first quote not preceded by a backslash. JSONTokener then parses it as a JSON string
        // literal.
        val literal = Regex("""\.call\(field, (".*?(?<!\\)")\);""").find(script)!!.groupValues[1]
        assertEquals(password, JSONTokener(literal).nextValue())
        assertFalse(script.contains("</script>"))
        // The origin that answered is cached under the key for this LAN URL with no mesh URL.
        assertEquals(nodeUrl, StartUrlCache.get(app, StartUrlCache.key(nodeUrl, null)))
        finishKioskActivity()
        // The WebView captured earlier is checked for destruction once the activity finishes.
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    @Test fun cachedOriginWinsWhenTheLanIsSilent() {
        // A closed port, so the LAN origin gets no answer.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val lan = "http://127.0.0.1:$closed"
        // Last time this node answered at the stand-in's origin.
        StartUrlCache.put(app, StartUrlCache.key(lan, null), nodeUrl)
        show(entry(port = closed))
        // The cached origin is loaded in place of the silent LAN one.
        assertEquals(nodeUrl, loaded())
    }

    @Test fun nothingAnsweringShowsErrorAndRetryStartsOver() {
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        show(entry(port = port))
        waitForText(unreachable)
        // A server now bound to the very port that was closed, so the retry finds it; finally
        // stops it even if the assertion fails.
        val late = NodeStandIn(password).start(port)
        try {
            compose.onNodeWithText(app.getString(R.string.retry)).performClick()
            assertEquals("http://127.0.0.1:$port", loaded())
        } finally {
            late.stop()
        }
    }

    @Test fun transientFailuresRetryThenGiveUpToTheErrorView() {
        show(entry())
        val url = loaded()
        val view = kiosk()
        // One failed load: a start, then a connect error for the same main-frame GET.
        fun fail() {
            client().onPageStarted(view, url, null)
            client().onReceivedError(view, request(url), error(WebViewClient.ERROR_CONNECT))
        }
        repeat(2) {
            view.loadUrl("about:blank") // marks the loads so far
            fail()
            // Waiting for lastLoadedUrl to return to url confirms the screen reloaded it, since
            // about:blank replaced it just before.
            compose.waitUntil(10_000) { page().lastLoadedUrl == url }
            // The first two failures are retried without the error text; the third brings it up.
            compose.onNodeWithText(unreachable).assertDoesNotExist()
        }
        fail()
        waitForText(unreachable)
    }

    @Test fun lan404FallsBackToTheMeshUrl() {
        // The mesh origin is the node's other name here, so nothing but this machine is dialled.
        show(entry(meshIp = "localhost"))
        loaded()
        val missing = "$nodeUrl/apps/x"
        // The status is taken from the server itself, for a path it does not serve.
        val status = OkHttpClient().newCall(Request.Builder().url(missing).build()).execute().use { it.code }
        client().onPageStarted(kiosk(), missing, null)
        client().onReceivedHttpError(kiosk(), request(missing), WebResourceResponse("text/html", "utf-8", status, "Not Found", emptyMap(), null))
        // The same path is expected at the mesh origin, with no port. That origin is cached under
        // the key pairing the LAN and mesh URLs.
        assertEquals("http://localhost/apps/x", page().lastLoadedUrl)
        assertEquals("http://localhost", StartUrlCache.get(app, StartUrlCache.key(nodeUrl, "http://localhost")))
        // A host whose name only begins with the mesh name is not the node: no sign-in, and its link leaves the kiosk.
        val other = "http://localhost.example/"
        client().onPageStarted(kiosk(), other, null)
        client().onPageFinished(kiosk(), other)
        // buildAutoLoginScript(password) is the sign-in script; it must not be the last script
        // evaluated for this host.
        assertNotEquals(buildAutoLoginScript(password), page().lastEvaluatedJavascript)
        // shouldOverrideUrlLoading is called on the UI thread; true means the kiosk does not load
        // the link itself.
        compose.runOnUiThread { assertTrue(client().shouldOverrideUrlLoading(kiosk(), request(other))) }
    }

    @Test fun backStepsBackInThePage() {
        show(entry())
        val url = loaded()
        page().pushEntryToHistory(url)
        page().pushEntryToHistory("$url/apps")
        // Reports the navigation to the screen so it sees a page to go back to.
        client().doUpdateVisitedHistory(kiosk(), "$url/apps", false)
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back steps once through the page's own history instead of leaving the screen.
        assertEquals(1, page().goBackInvocations)
    }

    @Test fun gestureHintShowsOnce() {
        // Clears again, undoing the hint mark that reset set, so the hint shows.
        runBlocking { app.dataStore.edit { it.clear() } }
        show(entry())
        waitForText(app.getString(R.string.gesture_hint_body))
        compose.onNodeWithText(app.getString(R.string.gesture_hint_got_it)).performClick()
        gone(app.getString(R.string.gesture_hint_title))
        assertTrue(runBlocking { prefs.gestureHintSeen.first() })
    }

    @Test fun threeFingerHoldOpensMenuAndRemoteOpensRemoteInput() {
        show(entry())
        loaded()
        holdThreeFingers()
        tap("REMOTE")
        // REMOTE should move the NavHost to the remote input route.
        compose.waitUntil(10_000) { nav.currentDestination?.route == "remote_input?keyboard={keyboard}" }
    }

    @Test fun logOutClearsTheActiveNodeAndOpensServerConnect() {
        show(entry())
        loaded()
        holdThreeFingers()
        tap("LOG OUT")
        // Navigation follows the preferences write on the main looper.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); nav.currentDestination?.route == "server_connect" }
        assertNull(runBlocking { prefs.activeServer.first() })
    }

    @Config(shadows = [InkedBitmap::class])
    @Test fun bumpShowsBumpScreen() {
        show(entry())
        loaded()
        holdThreeFingers()
        // NFC hardware is marked absent only after the menu is up, just before BUMP is tapped.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        tap("BUMP")
        // BumpScreen, live: on this phone without NFC it says so.
        waitForText("This phone does not support NFC Bump.")
    }

    @Test fun waitingNostrConnectUriOpensTheSignerPage() {
        // A nostrconnect URI waiting before the screen appears; its key part is 64 hex characters.
        SignerLaunch.pendingUri.value = "nostrconnect://${"ab".repeat(32)}?relay=ws%3A%2F%2F127.0.0.1%3A1&secret=s"
        show(entry())
        waitForText("SIGNER")
        // The screen consumes the pending URI by setting it back to null.
        compose.waitUntil(10_000) { SignerLaunch.pendingUri.value == null }
    }

    @Test fun nodeAppLinkOpensInAppBrowserAndOutsideLinkTheSystemBrowser() {
        show(entry())
        loaded()
        // The dashboard HTML is fetched directly, since the shadow WebView renders nothing, and
        // the links are read from it by id.
        val html = OkHttpClient().newCall(Request.Builder().url(nodeUrl).build()).execute().use { it.body!!.string() }
        fun link(id: String) = Regex("""id="$id" href="([^"]+)"""").find(html)!!.groupValues[1]
        compose.runOnUiThread {
            assertTrue(client().shouldOverrideUrlLoading(kiosk(), request(link("outside"))))
            assertTrue(client().shouldOverrideUrlLoading(kiosk(), request(link("app"))))
        }
        // The first activity started is the outside link's ACTION_VIEW intent.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link("outside"), opened.dataString)
        compose.onNodeWithContentDescription(app.getString(R.string.open_in_browser)).assertExists()
        // The node app link loads in a second WebView, found as the last one, with an
        // open-in-browser control shown.
        assertEquals(link("app"), shadowOf(webViews().last()).lastLoadedUrl)
    }
}
