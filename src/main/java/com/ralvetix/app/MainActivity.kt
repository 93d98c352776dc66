package com.ralvetix.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralvetix.app.ui.navigation.AppNavHost
import com.ralvetix.app.ui.screens.CloudVideoPip
import com.ralvetix.app.ui.screens.finishKioskActivity
import com.ralvetix.app.ui.theme.ArchipelagoTheme
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    /** Pending intent data URI from cold start / onNewIntent, consumed by [AppNavHost]. */
    private val pendingPairUri = MutableStateFlow<String?>(null)

    /** Active "Picture in Picture" video surface; notified of PiP mode changes and stops. */
    internal var cloudVideoPip: CloudVideoPip? = null

    override fun onPictureInPictureModeChanged(
        active: Boolean,
        config: Configuration,
    ) {
        super.onPictureInPictureModeChanged(active, config)
        cloudVideoPip?.modeChanged(active)
    }

    override fun onStop() {
        // Notified before super.onStop so the PiP surface reacts while the activity is still
        // stopping.
        cloudVideoPip?.stopped()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the native splash on screen until the NavHost has drawn its
        // first frame (AppNavHost.onReady). The expiry below is only a
        // safety net so a stalled startup can never leave the user on a blank
        // splash forever.
        val navReady = AtomicBoolean(false)
        // uptimeMillis is monotonic, so wall-clock changes cannot stretch or cut short the splash
        // ceiling.
        val splashStartedAt = SystemClock.uptimeMillis()
        // Installed before super.onCreate, as the AndroidX splash library requires.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition {
            // Polled before each frame. The splash lifts on the first NavHost frame or after
            // MAX_SPLASH_MS, whichever comes first.
            !navReady.get() &&
                SystemClock.uptimeMillis() - splashStartedAt < MAX_SPLASH_MS
        }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Null when the launch intent carries no data URI.
        pendingPairUri.value = intent?.dataString
        setContent {
            ArchipelagoTheme {
                val pairUri by pendingPairUri.collectAsState()
                AppNavHost(
                    pairUri = pairUri,
                    onPairUriConsumed = { pendingPairUri.value = null },
                    onReady = { navReady.set(true) },
                    onRetryLaunch = {
                        // Activity recreate only; WebView cookies are not
                        // cleared here.
                        recreate()
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Overwrites any URI not yet consumed. An intent without data clears it.
        pendingPairUri.value = intent.dataString
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false on configuration changes and on recreate(), so those do not finish
        // the kiosk activity.
        if (isFinishing) finishKioskActivity()
    }

    private companion object {
        // Hard ceiling for the native splash: startup never blocks the user past
        // this even if the first frame callback never fires.
        const val MAX_SPLASH_MS = 2_500L
    }
}
