/*
 * Drives MainActivity end to end under Robolectric, launching it as a user would and reading and
 * tapping its Compose screens through their semantics nodes. Each test starts from the cleared
 * install state set up in freshInstall and talks to a local node started by NodeStandIn with
 * password pw; a dashboard counts as loaded once its URL holds that node's port. The helpers build
 * on each other: launch opens the activity, and waitUntil advances the main looper and real time
 * until a condition holds. tap, type, touch and upload act on whatever the semantics tree shows at
 * that moment, while stored results are read back through the preference flows.
 */
package com.ralvetix.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.ResourceFont
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvetix.app.data.ServerEntry
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.data.dataStore
import com.ralvetix.app.fips.ArchyVpnService
import com.ralvetix.app.fips.FipsPreferences
import com.ralvetix.app.fips.PartyPeer
import com.ralvetix.app.fips.PartyQr
import com.ralvetix.app.fips.fipsDataStore
import com.ralvetix.app.nostr.NostrSignerPreferences
import com.ralvetix.app.ui.components.SignerLaunch
import com.ralvetix.app.ui.navigation.LaunchGate
import com.ralvetix.app.ui.screens.QrBridge
import com.ralvetix.app.ui.screens.renderQr
import com.ralvetix.stubs.node.NodeStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The app as its users start it: MainActivity launched, its screens read and tapped.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = ServerPreferences(app)
    /**
     * JUnit builds a new instance for every test, so each test gets its own node on its own port,
     * stopped in stop.
     */
    private val node = NodeStandIn("pw").start()
    /**
     * Set only by launch, and stop closes it, so every test must launch, directly or through
     * showDashboard, before it ends.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Wipes everything an earlier test could have stored (the signer key, both preference stores,
     * the launch gate flag and any pending signer link) so each test starts as a first install.
     * Animations go off so the main looper can go idle, and the gesture hint starts out marked
     * seen.
     */
    @Before fun freshInstall() = runBlocking {
        animatorScale(0f)
        NostrSignerPreferences(app).wipeKey()
        app.dataStore.edit { it.clear() }
        app.fipsDataStore.edit { it.clear() }
        prefs.markGestureHintSeen()
        LaunchGate.nodeChoiceMade = false
        SignerLaunch.pendingUri.value = null
    }

    /**
     * Undoes freshInstall's animator scale and stops this test's node.
     */
    @After fun stop() {
        scenario.close()
        animatorScale(1f)
        node.stop()
    }

    /**
     * Points at this test's node with its password; only the name and address vary, e.g.
     * entry("Beta", "localhost") differs from entry("Alpha") in both.
     */
    private fun entry(name: String, address: String = "127.0.0.1") =
        ServerEntry(address, false, node.port.toString(), "pw", name)

    /**
     * Always sends an ACTION_VIEW intent, with the deep link as its data when one is given, the
     * same shape a pair link has when it arrives from outside.
     */
    private fun launch(data: String? = null) {
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
        scenario = ActivityScenario.launch(if (data == null) intent else intent.setData(Uri.parse(data)))
    }

    /**
     * onActivity runs its block on the main thread and waits for it, so current is set before the
     * return.
     */
    private fun activity(): MainActivity {
        lateinit var current: MainActivity
        scenario.onActivity { current = it }
        return current
    }

    private fun nodes() = activity().semanticsNodes()

    /**
     * Matches substrings of every node's text, e.g. shown("Alpha") is also true for a node reading
     * "Alpha node".
     */
    private fun shown(text: String) = nodes().any { node -> node.texts().any { it.contains(text) } }

    /** Runs the app, its clock and the wall clock's (for its network and timers), until [done]. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // At most 300 rounds of 100 ms looper time plus 50 ms of real sleep, about 15 s of wall
        // clock, before it fails and lists every text on screen.
        repeat(300) {
            if (done()) return
            // idleFor moves the paused looper's clock forward and runs posted work and timers,
            // while the sleep gives real threads such as network I/O time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        throw AssertionError("$what; the screen shows ${nodes().flatMap { it.texts() }}")
    }

    private fun waitForText(text: String) = waitUntil("\"$text\" never showed") { shown(text) }

    /** Fingers put down on the window at [points] (in its pixels), held still while [held] runs, and lifted. */
    private fun touch(points: List<Offset>, held: () -> Unit = {}) {
        val root = activity().window.decorView
        val start = SystemClock.uptimeMillis()
        // Each event carries every finger down so far, with the ids equal to the indexes in points
        // and one shared down time, as a multi-touch gesture needs.
        fun send(action: Int, fingers: Int) {
            val props = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y } }
            val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        val shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1)
        // Each further finger sends a POINTER_DOWN with its index packed into the action's high
        // bits, e.g. the third finger sends ACTION_POINTER_DOWN or (2 shl 8) with 3 pointers.
        for (i in 1 until points.size) send(MotionEvent.ACTION_POINTER_DOWN or (i shl shift), i + 1)
        held()
        // Fingers lift in reverse, so each POINTER_UP names the last pointer of its event, and the
        // final ACTION_UP carries one finger.
        for (i in points.size - 1 downTo 1) send(MotionEvent.ACTION_POINTER_UP or (i shl shift), i + 1)
        send(MotionEvent.ACTION_UP, 1)
        // Runs the work the gesture posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the control showing exactly [text]: through its click action, or a finger where it shows. */
    private fun tap(text: String) {
        // Waiting first lets a tap right after a screen change still find its control.
        waitForText(text)
        val shown = nodes().first { text in it.texts() }
        var node: SemanticsNode? = shown
        // The text often sits on a child of the clickable node, so the walk climbs parents until
        // one has OnClick. With none, a real finger goes down at the text's centre for controls
        // that react to pointer input only.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        if (node != null) node.config[SemanticsActions.OnClick].action!!.invoke() else touch(listOf(shown.boundsInWindow.center))
    }

    /**
     * field indexes the nodes that accept SetText, in tree order; on the connect screen the first
     * test uses 0 for the address, 1 for the port and 3 for the password.
     */
    private fun type(field: Int, text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        fields[field].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /**
     * The dashboard is the first WebView in the window; the result is null while another screen
     * shows.
     */
    private fun kiosk() = activity().window.decorView.descendants().filterIsInstance<WebView>().firstOrNull()

    /**
     * Robolectric does not fetch pages, so the last URL the WebView was asked to load shows where
     * the dashboard went.
     */
    private fun kioskUrl() = kiosk()?.let { shadowOf(it).lastLoadedUrl }

    /**
     * A node on port 38417, for example, counts as loaded once the URL contains ":38417".
     */
    private fun waitForDashboard() = waitUntil("the dashboard never loaded") { kioskUrl()?.contains(":${node.port}") == true }

    private fun back() = activity().onBackPressedDispatcher.onBackPressed()

    /** Three fingers held perfectly still on the screen for more than half a second: the dashboard's hub menu. */
    private fun holdThreeFingers() {
        val root = activity().window.decorView
        val middle = Offset(root.width / 2f, root.height / 2f)
        // Three fingers 60 px apart around the window centre; the menu must appear while they are
        // still down, so the wait runs inside touch before any finger lifts.
        touch(listOf(middle - Offset(60f, 0f), middle, middle + Offset(60f, 0f))) { waitForText("MENU") }
    }

    /** Picks a PNG of [image] in the scanner's Upload QR image: the picker answers through the activity's result. */
    private fun upload(image: Bitmap) {
        // The tap makes the scanner start a picker for a result; the PNG is written to the cache
        // dir and handed back as that result's data URI.
        tap(app.getString(R.string.upload_qr_image))
        val file = File.createTempFile("upload", ".png", app.cacheDir)
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picker = shadowOf(activity())
        // nextStartedActivityForResult takes the picker request that is waiting, so each upload
        // must follow its own tap on the upload button.
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Closing destroys the activity; launch then starts a new one on the stores the earlier run
     * left behind.
     */
    private fun restart() {
        scenario.close()
        launch()
    }

    @Test fun firstStartShowsTheIntroThenServerConnectThenTheDashboardAndARestartOpensIt() {
        launch()
        // The intro is set in the app's theme, in its own Montserrat.
        val title = app.getString(R.string.welcome_title)
        waitForText(title)
        // Unmerged, so the layout info comes from the title's own text node rather than from a
        // merged parent.
        val text = activity().semanticsNodes(merged = false).first { title in it.texts() }
        // The style its text element was laid out with.
        val modifiers = text.layoutInfo.getModifierInfo().map { it.modifier }
        // The semantics tree carries no style, so every TextStyle field of the text element's
        // modifiers is read by reflection; the check passes if any of them uses a font list
        // holding montserrat_bold.
        val styles = modifiers.flatMap { modifier ->
            modifier.javaClass.declaredFields.filter { it.type == TextStyle::class.java }.map { it.isAccessible = true; it.get(modifier) as TextStyle }
        }
        assertTrue("styles $styles in $modifiers", styles.any { style ->
            (style.fontFamily as? FontListFontFamily)?.fonts?.any { (it as ResourceFont).resId == R.font.montserrat_bold } == true
        })
        tap(app.getString(R.string.get_started))
        tap(app.getString(R.string.enter_manually))
        type(0, "127.0.0.1")
        type(1, node.port.toString())
        type(3, "pw")
        tap(app.getString(R.string.connect))
        waitForDashboard()
        // A hand-typed entry gets an empty name, with address, port and password as entry gives
        // them.
        assertEquals(entry(""), runBlocking { prefs.activeServer.first() })
        restart()
        // With an active server saved, the restart goes straight to the dashboard.
        waitForDashboard()
    }

    /**
     * Three upload outcomes: a QR that is not a pairing link, an image with no QR, and a valid
     * pairing code that must become both the active server and the only saved one.
     */
    @Test fun uploadedQrImagesPairANodeOrSayWhyNot() {
        launch()
        tap(app.getString(R.string.get_started))
        tap(app.getString(R.string.scan_node_qr))
        upload(renderQr("https://127.0.0.1/not-a-pairing-code")!!)
        waitForText(app.getString(R.string.invalid_pairing_qr))

        tap(app.getString(R.string.scan_node_qr))
        upload(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        waitForText(app.getString(R.string.no_qr_in_image))

        // A code whose finder patterns one reading pass pairs wrongly.
        upload(renderQr("archipelago://pair?v=1&url=http://127.0.0.1:8080&pw=n3d3n7gyqg&name=Lab 944")!!)
        // No tap before this upload, because the no-QR error leaves the scanner open; the code's
        // url, pw and name become the entry's address, port, password and name.
        val lab = ServerEntry("127.0.0.1", false, "8080", "n3d3n7gyqg", "Lab 944")
        waitUntil("the scanned node was not made active") { runBlocking { prefs.activeServer.first() } == lab }
        assertEquals(listOf(lab), runBlocking { prefs.savedServers.first() })
    }

    /**
     * Two saved nodes show the picker first, and tapping one connects to it.
     */
    @Test fun twoSavedNodesOpenThePickerFirst() {
        runBlocking { prefs.markIntroSeen(); prefs.upsertServer(entry("Alpha")); prefs.upsertServer(entry("Beta", "localhost")) }
        launch()
        tap("Alpha")
        waitForDashboard()
        assertEquals("Alpha", runBlocking { prefs.activeServer.first() }?.name)

        // Cleared so the restart runs the node choice again; the picker's add entry then leads to
        // the connect screen.
        LaunchGate.nodeChoiceMade = false
        restart()
        tap(app.getString(R.string.pick_node_add))
        waitForText(app.getString(R.string.enter_manually))
    }

    @Test fun aSlowLaunchShowsTheLoadingScreenAndRetryStartsOver() {
        // Every I/O thread busy: the saved launch state cannot be read yet.
        val release = CountDownLatch(1)
        // At least 64 blocked coroutines, the Dispatchers.IO default limit of max(64, cores), so
        // no IO thread is free to read the stores.
        val busy = maxOf(64, Runtime.getRuntime().availableProcessors())
        val started = CountDownLatch(busy)
        @Suppress("OPT_IN_USAGE")
        repeat(busy) { GlobalScope.launch(Dispatchers.IO) { started.countDown(); release.await() } }
        // Waits until every blocker is running, so the IO pool is really full before launch.
        started.await()
        // Retry is tapped while loading is stuck; the latch opens in finally, so the blockers end
        // even if launch or the tap fails.
        val first = try {
            launch()
            activity().also { tap("Retry") }
        } finally {
            release.countDown()
        }
        // Retry recreates the activity, and the new one, with IO free, reads the fresh install
        // state and shows the intro.
        waitUntil("the activity was not recreated") { activity() !== first }
        assertNotSame(first, activity())
        waitForText(app.getString(R.string.get_started))
    }

    /**
     * Delivers the link to the running activity through onNewIntent, then runs one second of
     * looper time and half a second of real time.
     */
    private fun open(link: String) {
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
    }

    @Test fun pairLinksAndSignerLinksOpenTheirScreens() {
        val pair = "archipelago://pair?v=1&url=http://127.0.0.1:${node.port}&name=Paired"
        // Without a password: server connect, prefilled with the paired node.
        launch(pair)
        // A pair link without pw saves the node but leaves no server active, and the connect
        // screen shows its port prefilled.
        waitForText(app.getString(R.string.connect_to_node))
        waitUntil("the paired node was not saved") { runBlocking { prefs.savedServers.first() }.any { it.name == "Paired" } }
        waitForText(node.port.toString())
        assertNull(runBlocking { prefs.activeServer.first() })

        // An invalid link changes nothing; one with a password connects.
        open("archipelago://pair?v=1&url=ftp://127.0.0.1&pw=pw")
        // The ftp URL is refused, so the saved list and the screen stay as they were.
        assertEquals(listOf("Paired"), runBlocking { prefs.savedServers.first() }.map { it.name })
        assertTrue(shown(app.getString(R.string.connect_to_node)))
        // The same link with a password connects and makes Paired active.
        open("$pair&pw=pw")
        waitForDashboard()
        assertEquals("Paired", runBlocking { prefs.activeServer.first() }?.name)

        // A signer link: the dashboard's signer page, pairing with it (this phone has no signer key yet).
        open("nostrconnect://${"ab".repeat(32)}?relay=ws%3A%2F%2F127.0.0.1%3A9&secret=s")
        // The signer link opens the signer page, which asks for a key first, and no link is left
        // waiting in SignerLaunch.pendingUri.
        waitForText("Generate signer key")
        waitForText("No signer key yet — generate or import one first")
        assertNull(SignerLaunch.pendingUri.value)
    }

    /** Node [name] (the node stand-in) paired and its dashboard showing. */
    private fun showDashboard(name: String) {
        // Intro seen and one active server, so launch goes straight to the dashboard.
        runBlocking { prefs.markIntroSeen(); prefs.upsertServer(entry(name)); prefs.setActiveServer(entry(name)) }
        launch()
        waitForDashboard()
    }

    @Test fun aPairLinkOverTheDashboardForAnUnreachableNodeShowsTheErrorAndRetryLoadsIt() {
        showDashboard("Second")
        // Binding and closing an ephemeral loopback socket yields a port with nothing listening; a
        // node is started there only after the error shows.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        open("archipelago://pair?v=1&url=http://127.0.0.1:$port&pw=pw&name=Third")
        waitForText(app.getString(R.string.server_unreachable))
        val third = NodeStandIn("pw").start(port)
        try {
            tap(app.getString(R.string.retry))
            // Retry must load the new node's base URL exactly, with no path.
            waitUntil("Third's dashboard never loaded") { kioskUrl() == "http://127.0.0.1:$port" }
        } finally {
            third.stop()
        }
    }

    @Test fun aSignerLinkOverTheDashboardOpensTheSignerPage() {
        showDashboard("Home")
        holdThreeFingers()
        tap("SIGNER ▶")
        tap("Generate signer key")
        waitForText("npub1")
        // With a key now present, a link with no relay parameter gets the no-relay message.
        open("nostrconnect://${"ab".repeat(32)}?secret=norelay&name=Web")
        waitForText("The pairing code carries no relay to reach the client on")
    }

    @Test fun theDashboardPageOpensTheScannerAndGetsAnUploadedCodesTextBack() {
        showDashboard("Home")
        val page = shadowOf(kiosk())
        // The page's ArchipelagoQr JavaScript interface is called directly, as dashboard script
        // would call it.
        val bridge = page.getJavascriptInterface("ArchipelagoQr") as QrBridge
        bridge.open()
        bridge.setStatus("Scan any QR code", false)
        waitForText("Scan any QR code")
        upload(renderQr("hello from the scanner")!!)
        // The scan goes back to the page as evaluated JavaScript naming the archipelago-qr-scan
        // event, with the text inside as a quoted JSON string.
        waitUntil("the page never got the scan") { page.lastEvaluatedJavascript?.contains("archipelago-qr-scan") == true }
        assertTrue(page.lastEvaluatedJavascript.contains("\"hello from the scanner\""))
        bridge.close()
        waitUntil("the scanner never closed") { !shown(app.getString(R.string.upload_qr_image)) }
    }

    @Test fun meshPartyScansAPeersCodeOrSaysWhyNot() {
        // A null prepare result means VPN permission is already granted, so the mesh party can
        // start its VPN service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        showDashboard("Home")
        holdThreeFingers()
        tap("MESH PARTY")
        // This phone's own party link is read from the content description of its QR image.
        fun ownQr() = nodes().firstNotNullOfOrNull { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull { it.startsWith("archipelago://party") }
        }
        waitUntil("this phone's code never showed") { ownQr() != null }
        tap("Scan a phone")
        upload(renderQr("not a party")!!)
        waitForText("Not a mesh party QR")
        upload(renderQr(ownQr()!!)!!)
        waitForText("That's your own QR")
        // Alice's ula is no address, so the hello to her fails without any connection.
        val alice = PartyPeer("npub1alice", "fd00::peer", "Alice")
        // The peer is still saved as scanned and listed as mesh, and ArchyVpnService is started,
        // even though the hello fails.
        upload(renderQr(PartyQr.build(alice.npub, alice.ula, alice.name, null, 0))!!)
        waitForText("Alice  ·  mesh")
        assertEquals(listOf(alice), runBlocking { FipsPreferences(app).partyPeers() })
        assertEquals(ArchyVpnService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test fun theDashboardMenuOpensRemoteInputMeshPartyAndFlareAndLogsOut() {
        showDashboard("Home")
        holdThreeFingers()
        tap("REMOTE")
        // Remote input replaces the dashboard, so no WebView is left; back returns to the
        // dashboard.
        waitUntil("remote input never opened") { kioskUrl() == null }
        back()
        waitForDashboard()

        holdThreeFingers()
        tap("MESH PARTY")
        // Flare opens from the mesh party screen, and each ‹ Back steps one screen out.
        tap("Open Flare")
        waitForText("FLARE")
        tap("‹ Back")
        waitForText("Open Flare")
        tap("‹ Back")
        waitForDashboard()

        holdThreeFingers()
        tap("LOG OUT")
        // Logging out clears the active server and returns to server connect.
        waitForText(app.getString(R.string.enter_manually))
        assertNull(runBlocking { prefs.activeServer.first() })
    }
}
