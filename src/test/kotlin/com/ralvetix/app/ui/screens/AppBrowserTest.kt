/*
 * Robolectric tests drive the AppBrowser composable through a shadowed WebView and check the
 * Compose UI, the intents the app starts and the messages pages receive. Each test composes the
 * browser and finds its WebViews in the activity's view tree. It then calls the WebView client and
 * chrome client callbacks by hand, as the engine would, and reads back from the shadow what was
 * loaded, evaluated, reloaded or destroyed. The callbacks must run before the UI state they drive
 * is asserted, because nothing else fires them here.
 */
package com.ralvetix.app.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvetix.app.ui.components.hostedComposeRule
import com.ralvetix.stubs.webview.ShadowWebViewWithGlue
import com.ralvetix.stubs.webview.WebPages
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.ralvetix.app.descendants
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The glue's package gives these tests their own sandbox, where androidx.webkit finds the glue stand-in.
@Config(shadows = [ShadowWebViewWithGlue::class], instrumentedPackages = ["org.chromium.support_lib_glue"])
class AppBrowserTest {
    /**
     * Intents started from the application context are recorded on its shadow, where the routing
     * and "Open in browser" checks pop them.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = hostedComposeRule(compose)

    /**
     * Walks the whole tree under the decor view, so it also finds a second WebView that AppBrowser
     * adds, such as the signer broker in the signing test.
     */
    private fun webViews() = compose.activity.window.decorView.descendants().filterIsInstance<WebView>()

    private fun open(url: String, name: String? = null): WebView {
        compose.setContent { AppBrowser(InAppLaunch(url, name = name), "http://127.0.0.1:8080", null) {} }
        return webViews().first()
    }

    /** A page's camera request, as the WebView hands it over. */
    private class CameraRequest(private val wanted: String) : PermissionRequest() {
        /**
         * Stays null until the browser grants the request; the tests compare it with the one
         * resource asked for.
         */
        var granted: List<String>? = null
        /**
         * Set when the browser refuses, whether after a denied prompt or at once for a resource
         * other than the camera.
         */
        var denied = false
        /**
         * Same origin as the app pages the tests open on port 8088.
         */
        override fun getOrigin(): Uri = Uri.parse("http://127.0.0.1:8088")
        override fun getResources() = arrayOf(wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test fun routeOutboundOpensNodeAppsInAppAndOtherSitesInTheSystemBrowser() {
        val inAppLaunch = mutableStateOf<InAppLaunch?>(null)
        routeOutbound(app, "http://127.0.0.1:8080", null, inAppLaunch, "http://127.0.0.1:1337/repos")
        assertEquals("http://127.0.0.1:1337/repos", inAppLaunch.value?.url)
        // nextStartedActivity pops the oldest recorded intent, so null here means the in-app route
        // started nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        routeOutbound(app, "http://127.0.0.1:8080", null, inAppLaunch, "https://elsewhere.test/page")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.test/page", started.dataString)
    }

    @Test fun loadsTheAppWithItsNameAndProgressThenThePage() {
        val view = open("http://127.0.0.1:8088/", name = "Podcasts")
        val page = shadowOf(view)
        assertEquals("http://127.0.0.1:8088/", page.lastLoadedUrl)

        // The page must count as started before progress is shown; a progress of 40 then appears
        // as 0.4 on the 0..1 bar.
        page.webViewClient.onPageStarted(view, "http://127.0.0.1:8088/", null)
        page.webChromeClient.onProgressChanged(view, 40)
        compose.onNodeWithText("Podcasts").assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertExists()

        // The page's first-paint script reports through the ArchipelagoSurface bridge.
        page.webViewClient.onPageCommitVisible(view, "http://127.0.0.1:8088/")
        // The script evaluated at commit carries a generation number in pageReady('N'). The test
        // passes that same value back through the bridge, as the page's script would, and only
        // then does the name overlay go away.
        val generation = Regex("""pageReady\('(\d+)'\)""").find(page.lastEvaluatedJavascript)!!.groupValues[1]
        (page.getJavascriptInterface("ArchipelagoSurface") as AppBrowserJsBridge).pageReady(generation)
        compose.onNodeWithText("Podcasts").assertDoesNotExist()
    }

    @Test fun barFollowsHistoryRefreshesOpensOutsideAndCloses() {
        // Closing sets launch to null, which takes AppBrowser out of composition; the test checks
        // afterwards that this destroyed the WebView.
        var launch by mutableStateOf<InAppLaunch?>(InAppLaunch("http://127.0.0.1:8088/"))
        compose.setContent { launch?.let { AppBrowser(it, "http://127.0.0.1:8080", null) { launch = null } } }
        val view = webViews().single()
        val page = shadowOf(view)
        // Two history entries give Back somewhere to go; doUpdateVisitedHistory tells the bar that
        // the history changed.
        page.pushEntryToHistory("http://127.0.0.1:8088/")
        page.pushEntryToHistory("http://127.0.0.1:8088/episodes")
        page.webViewClient.doUpdateVisitedHistory(view, "http://127.0.0.1:8088/episodes", false)

        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals("http://127.0.0.1:8088/", view.url)
        // The bar is told again after going back, as the engine would after each navigation, so
        // Forward can follow.
        page.webViewClient.doUpdateVisitedHistory(view, view.url, false)
        compose.onNodeWithContentDescription("Forward").performClick()
        assertEquals("http://127.0.0.1:8088/episodes", view.url)

        compose.onNodeWithContentDescription("Refresh").performClick()
        assertEquals(1, page.reloadInvocations)

        // Opens the page now shown, /episodes after Forward, not the URL the browser was launched
        // with.
        compose.onNodeWithContentDescription("Open in browser").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://127.0.0.1:8088/episodes", started.dataString)

        compose.onNodeWithContentDescription("Close").performClick()
        // Lets the recomposition after launch becomes null run, so the browser is disposed before
        // the assertions.
        compose.waitForIdle()
        assertNull(launch)
        assertTrue(page.wasDestroyCalled())
    }

    @Test fun cameraRequestFollowsThePermissionAnswer() {
        val chrome = shadowOf(open("http://127.0.0.1:8088/")).webChromeClient
        // The system's permission prompt answers through the activity's result, as on a device.
        fun answer(granted: Boolean) {
            val activity = shadowOf(compose.activity)
            assertEquals(listOf(Manifest.permission.CAMERA), activity.lastRequestedPermission.requestedPermissions.toList())
            // Granting on the app's shadow as well makes any later permission check agree with the
            // answer.
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        }

        val refused = CameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(refused)
        answer(granted = false)
        assertTrue(refused.denied)

        val given = CameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(given)
        answer(granted = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), given.granted)

        // A microphone request is refused at once: no prompt is answered, yet denied is already
        // set.
        val microphone = CameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(microphone)
        assertTrue(microphone.denied)
    }

    @Test fun signingRequestReachesTheBrokerPageUntilItNavigatesAgain() {
        // Opening an app on port 1337 also loads a broker WebView at the node base plus
        // /nostr-signer.
        open("http://127.0.0.1:1337/", name = "Gashboard")
        val brokerUrl = "http://127.0.0.1:8080/nostr-signer"
        val broker = webViews().single { shadowOf(it).lastLoadedUrl == brokerUrl }
        val appView = webViews().single { it !== broker }

        // WebPages.post delivers a message to the named JavaScript interface from the given origin
        // and returns what gets posted back to that page. The broker's ready message gets exactly
        // one signer-init, which carries a session.
        val brokerPage = WebPages.post(broker, "ArchipelagoSignerHost", "http://127.0.0.1:8080", """{"type":"archipelago:signer-ready"}""")!!
        val init = JSONObject(brokerPage.single())
        assertEquals("archipelago:signer-init", init.getString("type"))
        // The broker confirms with the same session, after which app requests can be forwarded to
        // it.
        WebPages.post(broker, "ArchipelagoSignerHost", "http://127.0.0.1:8080",
            JSONObject().put("type", "archipelago:signer-initialized").put("session", init.getString("session")).toString())
        val request = """{"type":"nostr-request","id":7,"method":"signEvent"}"""
        val appPage = WebPages.post(appView, "ArchipelagoSigner", "http://127.0.0.1:1337", request)!!
        // The app page's signEvent request reaches the broker unchanged, and the broker is shown
        // so the user can answer.
        assertEquals(request, brokerPage.last())
        compose.waitForIdle()
        assertEquals(View.VISIBLE, broker.visibility)

        val client = shadowOf(broker).webViewClient
        // After two page starts on the broker, the pending request id 7 gets a single error reply
        // on the app page.
        client.onPageStarted(broker, brokerUrl, null)
        client.onPageStarted(broker, brokerUrl, null)
        val cancelled = JSONObject(appPage.single())
        assertEquals(7, cancelled.getInt("id"))
        assertEquals("The signing page navigated. Please try again.", cancelled.getString("error"))
    }

    @Test fun fullscreenViewShowsOverEverythingUntilLeft() {
        val chrome = shadowOf(open("http://127.0.0.1:8088/")).webChromeClient
        val video = View(compose.activity)
        var hidden = 0
        // Counts how often the page is told that fullscreen ended.
        val callback = WebChromeClient.CustomViewCallback { hidden++ }

        chrome.onShowCustomView(video, callback)
        // The custom view is attached straight to the decor view, above all Compose content.
        assertSame(compose.activity.window.decorView, video.parent)
        compose.waitForIdle()
        // Back through the activity's dispatcher leaves fullscreen: the view is detached and the
        // callback runs once.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)

        // Leaving through onHideCustomView detaches the view the same way and brings the count to
        // 2.
        chrome.onShowCustomView(video, callback)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(2, hidden)
    }
}
