package com.ralvetix.app

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.ralvetix.app.data.ServerPreferences
import com.ralvetix.app.fips.FipsNative
import com.ralvetix.app.nostr.BunkerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * App-wide entry point. Warms the native FIPS bridge and the stored launch
 * state on a background thread.
 *
 * Also pre-warms [WebView] while the main looper is idle.
 */
class ArchipelagoApp : Application() {

    /**
     * SupervisorJob keeps one failed warmup child from cancelling the others. IO suits the
     * blocking library load and preferences read.
     */
    private val warmupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Warm the native FIPS bridge off the critical UI path.
        warmupScope.launch {
            // `.available` also forces the JNI library load.
            @Suppress("UNUSED_EXPRESSION")
            FipsNative.available
            // The value is discarded; only the first read matters. runCatching keeps a read
            // failure from crashing the app at startup.
            runCatching { ServerPreferences(this@ArchipelagoApp).launchState.first() }
        }
        // Cold start recovery: re-open the signer's saved pairing, if there is one.
        warmupScope.launch { runCatching { BunkerManager.resume(this@ArchipelagoApp) } }

        // Warm WebView the moment the main looper goes idle.
        Looper.getMainLooper().queue.addIdleHandler {
            // Building and destroying a throwaway WebView loads its provider early. Construction
            // can throw when no provider is present.
            runCatching { WebView(this@ArchipelagoApp).destroy() }
            // Returning false removes this idle handler.
            false // one-shot
        }
    }

    companion object {
        /** The running application, for app-wide work that has no context at hand. */
        lateinit var instance: ArchipelagoApp
            private set
    }
}
