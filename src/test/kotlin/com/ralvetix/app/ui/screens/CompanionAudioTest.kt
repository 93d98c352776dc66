/*
 * Tests the bridge that takes playback state JSON from a WebView page and mirrors it in a
 * foreground service's notification, with commands going back to the page. Before each test a
 * WebView on the dashboard page is bound with the allowed prefix; after each test it is released
 * and any service is destroyed. Messages enter through CompanionAudioBridge.receive with a chosen
 * origin and main-frame flag, and replies to the page are collected from the reply proxy.
 * Robolectric only records the service start the bridge asks for, so play() builds and starts the
 * service by hand. Diagnostic counts are compared before and after each step rather than as
 * absolute values.
 */
package com.ralvetix.app.ui.screens

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.ralvetix.app.ui.screens.CompanionAudioDiagnostics.Event
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CompanionAudioTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val page = "http://127.0.0.1:8080"
    /**
     * Loading the page gives the view a URL under the bound prefix.
     */
    private val view = WebView(app).apply { loadUrl("$page/dashboard") }
    /**
     * Each message the bridge posts back to the page, parsed as JSON, in order.
     */
    private val sent = mutableListOf<JSONObject>()
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            sent += JSONObject(message)
        }

        // Binary replies are ignored; the tests expect only text commands.
        override fun postMessage(message: ByteArray) = Unit
    }
    /**
     * Set only by play(); release() destroys it if a test started one.
     */
    private var service: ServiceController<CompanionAudioService>? = null

    @Before fun bind() {
        // Binding must succeed, or no test here would run against a live bridge.
        assertTrue(CompanionAudioBridge.bind(view, listOf("$page/")))
    }

    @After fun release() {
        CompanionAudioBridge.release(view)
        service?.destroy()
    }

    /**
     * Session ids are UUIDs; the non-UUID "session-2" further down is counted as an invalid state.
     */
    private val first = "de8ba7d9-5f3c-4b2e-9a61-0c4d2e8f7a10"

    /**
     * Builds a version 1 state. The sequence orders states within one session, and next = true is
     * what adds the Next action to the notification.
     */
    private fun state(sequence: Long, playing: Boolean = true, session: String = first, title: String = "Night Drive") = JSONObject()
        .put("version", 1).put("action", "state").put("session", session).put("sequence", sequence)
        .put("title", title).put("playing", playing).put("position", 1.5).put("duration", 200)
        .put("next", true).toString()

    /**
     * The defaults are the bound page's origin in the main frame, which the bridge accepts; the
     * refusal test changes them.
     */
    private fun send(text: String, origin: String = page, mainFrame: Boolean = true) =
        CompanionAudioBridge.receive(view, WebMessageCompat(text), Uri.parse(origin), mainFrame, proxy)

    /** Sends a playing state and runs the service the bridge asked for, as the system would. */
    private fun play(): CompanionAudioService {
        send(state(1))
        // Pops the start request the first playing state made; its component must be the audio
        // service.
        val started = shadowOf(app).nextStartedService
        assertEquals(CompanionAudioService::class.java.name, started.component?.className)
        // startCommand(0, 1) passes flags 0 and start id 1; the tap test then uses start id 2.
        return Robolectric.buildService(CompanionAudioService::class.java, started).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    /**
     * single() fails on zero or several notifications, so this also checks that updates replace
     * the one shown.
     */
    private fun shown(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /**
     * Reads the "NAME: number" line of the diagnostics text for the event; a missing line counts
     * as 0.
     */
    private fun count(event: Event) = CompanionAudioDiagnostics.events().lineSequence()
        .firstOrNull { it.startsWith("${event.name}: ") }?.substringAfter(": ")?.toLong() ?: 0L

    // Playback: the page's state in a foreground notification, and back.

    @Test fun playingStateStartsServiceWithTitleAndPause() {
        val running = play()
        assertEquals("Night Drive", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Pause", "Next"), shown().actions.map { it.title.toString() })
        assertEquals("companion-audio", shown().channelId)
        assertEquals(shown(), shadowOf(running).lastForegroundNotification)
    }

    @Test fun pausedStateShowsPlay() {
        play()
        // Sequence 2 follows 1, so the paused state is accepted and the first action becomes Play.
        send(state(2, playing = false))
        assertEquals(listOf("Play", "Next"), shown().actions.map { it.title.toString() })
    }

    @Test fun tappingControlSendsCommandToPage() {
        play()
        // While playing, the first action is Pause; its PendingIntent's saved intent is delivered
        // to the running service.
        val tap = shadowOf(shown().actions.first().actionIntent).savedIntent
        service!!.withIntent(tap).startCommand(0, 2)
        assertEquals("pause", sent.single().getString("command"))
        assertEquals("command", sent.single().getString("action"))
    }

    @Test fun pageReleaseStopsService() {
        val running = play()
        CompanionAudioBridge.release(view)
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertNull(CompanionAudioBridge.state)
    }

    /**
     * The report's last six lines end with the lifecycle events in the order they happened, from
     * the service request to the finish.
     */
    @Test fun reportListsEventsThatHappened() {
        play()
        CompanionAudioBridge.release(view)
        val report = CompanionAudioDiagnostics.report(app)
        assertTrue(report, report.contains("Native session: false"))
        val transitions = listOf(Event.SERVICE_REQUESTED, Event.SERVICE_CREATED, Event.SERVICE_STARTED,
            Event.PAGE_RELEASED, Event.SESSION_RELEASED, Event.SERVICE_FINISHED)
        assertEquals(transitions.map { it.name }, report.trim().lines().takeLast(6).map { it.substringAfter(": ") })
        assertTrue(report, report.contains("${Event.FOREGROUND_ACTIVE.name}: "))
    }

    @Test fun newSessionReplacesTheShownOneWhoseLateStatesAreRetired() {
        play()
        val second = "0c4d2e8f-7a10-4b2e-9a61-de8ba7d95f3c"
        // A new session with sequence 1 replaces the shown one and its title.
        send(state(1, session = second, title = "Morning Run"))
        assertEquals("Morning Run", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val retired = count(Event.RETIRED_SESSION)
        // A late state of the first session, even at sequence 1, is counted as retired and leaves
        // the second session shown.
        send(state(1))
        assertEquals(retired + 1, count(Event.RETIRED_SESSION))
        assertEquals(second, CompanionAudioBridge.state!!.session)
        assertEquals("Morning Run", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val invalid = count(Event.INVALID_STATE)
        send(state(2, session = "session-2"))
        assertEquals(invalid + 1, count(Event.INVALID_STATE))
    }

    // What the bridge refuses.

    @Test fun rejectedMessagesAreDroppedAndCounted() {
        // Each case pairs an event with a delivery that must raise that event's count by one:
        // another loopback address, a subframe, a 200,000-character message, broken JSON and a
        // negative duration.
        val cases = listOf(
            Event.SENDER_REJECTED to { send(state(1), origin = "http://127.0.0.2:8080") },
            Event.SENDER_REJECTED to { send(state(1), mainFrame = false) },
            Event.MESSAGE_TOO_LARGE to { send("x".repeat(200_000)) },
            Event.INVALID_JSON to { send("{not json") },
            Event.INVALID_STATE to { send(JSONObject(state(1)).put("duration", -1).toString()) },
        )
        for ((event, deliver) in cases) {
            val before = count(event)
            deliver()
            // The event name as the message tells which case failed.
            assertEquals(event.name, before + 1, count(event))
        }
        // None of the refused messages sets a state or asks for the service.
        assertNull(CompanionAudioBridge.state)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun withoutListenerFeatureAttachOnlyRecordsUnsupported() {
        val before = count(Event.BRIDGE_UNSUPPORTED)
        // In this sandbox the listener feature is absent, so attaching only records
        // BRIDGE_UNSUPPORTED.
        CompanionAudioBridge.attach(WebView(app), listOf(page))
        assertEquals(before + 1, count(Event.BRIDGE_UNSUPPORTED))
    }

    // The session's sequence and heartbeat.

    @Test fun staleAndExpiredStatesAreDropped() {
        play()
        send(state(3))
        // Sequence 2 after 3 is older and is dropped, so the state still says playing.
        send(state(2, playing = false))
        assertTrue(CompanionAudioBridge.state!!.playing)
        // 31 seconds without a new state expire the session: the state is cleared and the service
        // stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertNull(CompanionAudioBridge.state)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // A late state of the expired session is retired; a later one starts it again.
        send(state(3))
        assertNull(CompanionAudioBridge.state)
        send(state(4))
        assertEquals(4L, CompanionAudioBridge.state!!.sequence)
    }
}
