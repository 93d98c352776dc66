package com.ralvetix.app.ui.screens

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView

object CompanionAudioDiagnostics {
    enum class Event {
        BRIDGE_ATTACHED,
        BRIDGE_UNSUPPORTED,
        NO_APPROVED_ORIGIN,
        ORIGIN_CHANGED,
        MESSAGE_RECEIVED,
        SENDER_REJECTED,
        MESSAGE_TOO_LARGE,
        INVALID_JSON,
        INVALID_STATE,
        RETIRED_SESSION,
        STALE_STATE,
        IDLE_STATE,
        STATE_ACCEPTED,
        SERVICE_REQUESTED,
        SERVICE_REQUEST_FAILED,
        SERVICE_PERMISSION_DENIED,
        SERVICE_BACKGROUND_START_DENIED,
        SERVICE_CREATED,
        SERVICE_STARTED,
        FOREGROUND_ACTIVE,
        SERVICE_FINISHED,
        SERVICE_DESTROYED,
        PAGE_RELEASED,
        SESSION_RELEASED,
        HEARTBEAT_EXPIRED,
    }

    private val counts = LinkedHashMap<Event, Long>()
    private val recent = ArrayDeque<Pair<Long, Event>>()

    @Synchronized
    fun record(event: Event) {
        counts[event] = (counts[event] ?: 0) + 1
        // The recent list skips repeats and high-frequency events, so its 12 slots keep real
        // transitions.
        if (recent.lastOrNull()?.second != event &&
            event !in setOf(
                Event.MESSAGE_RECEIVED,
                Event.STATE_ACCEPTED,
                Event.FOREGROUND_ACTIVE,
            )
        ) {
            recent.addLast(SystemClock.elapsedRealtime() to event)
            // The oldest entries are dropped once the list exceeds 12.
            while (recent.size > 12) recent.removeFirst()
        }
    }

    @Synchronized
    internal fun events(): String = buildString {
        counts.forEach { (event, count) -> appendLine("${event.name}: $count") }
        appendLine("Recent transitions (seconds since boot):")
        // Milliseconds since boot are truncated to whole seconds, e.g. 93500 prints as 93.
        recent.forEach { (at, event) -> appendLine("${at / 1000}: ${event.name}") }
    }

    fun report(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java)
        return buildString {
            appendLine("Companion playback diagnostics v1")
            appendLine("App: ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}")
            appendLine("Android API: ${Build.VERSION.SDK_INT}")
            appendLine("WebView: ${WebView.getCurrentWebViewPackage()?.versionName ?: "unavailable"}")
            appendLine("Notifications enabled: ${manager?.areNotificationsEnabled()}")
            val channel = manager?.getNotificationChannel("companion-audio")
            appendLine("Audio channel importance: ${channel?.importance ?: "not created"}")
            appendLine("Native session: ${CompanionAudioBridge.state != null}")
            appendLine("Native playing: ${CompanionAudioBridge.state?.playing ?: false}")
            appendLine("Service present: ${CompanionAudioService.instance != null}")
            // events() takes the lock itself, so counts and recent are read consistently even
            // though report is unsynchronized.
            append(events())
        }
    }
}
