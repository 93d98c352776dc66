package com.ralvetix.app.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebHelpersTest {
    @Test fun routeOutboundOpensNodeAppsInAppAndOtherSitesInTheSystemBrowser() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val inAppLaunch = mutableStateOf<InAppLaunch?>(null)

        routeOutbound(app, "http://127.0.0.1:8080", null, inAppLaunch, "http://127.0.0.1:1337/repos")
        assertEquals("http://127.0.0.1:1337/repos", inAppLaunch.value?.url)
        assertNull(shadowOf(app).nextStartedActivity)

        routeOutbound(app, "http://127.0.0.1:8080", null, inAppLaunch, "https://elsewhere.test/page")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.test/page", started.dataString)
    }
}
