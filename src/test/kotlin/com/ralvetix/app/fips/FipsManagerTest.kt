/*
 * Runs FipsManager and ArchyVpnService under Robolectric, with the FIPS DataStore cleared before
 * each test. Identity creation, node registration and stopping are checked through the stored
 * preferences and through the shadow application's queue of started services. ShadowVpnService
 * steers VpnService.prepare to choose between starting at once and asking for consent. The last
 * test starts the real service and polls until it stops itself.
 */
package com.ralvetix.app.fips

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class FipsManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The FIPS store outlives a test in the sandbox, so the test starts without an identity.
    @Before fun noIdentity() = runBlocking<Unit> { context.fipsDataStore.edit { it.clear() } }

    @Test fun ensureIdentityCreatesOneOnceAndKeepsIt() = runBlocking {
        // ensureIdentity returns a nullable identity, and the !! asserts that one was made.
        val created = FipsManager.ensureIdentity(FipsPreferences(context))!!
        assertTrue(created.npub.startsWith("npub1") && created.address.startsWith("fd"))
        assertEquals(created, FipsPreferences(context).identity())
        // A second call returns the stored identity instead of making a new one.
        assertEquals(created, FipsManager.ensureIdentity(FipsPreferences(context)))
    }

    private val node = FipsPairInfo("npub1node", "fd00::1", "127.0.0.1", 2121, 0)
    /**
     * nextStartedService removes the intent it returns, so each call sees the next start, or null
     * if there is none.
     */
    private fun started() = shadowOf(context as Application).nextStartedService

    @Test fun registerNodeWithConsentStartsTheMesh() = runBlocking {
        // A null prepare result is what VpnService.prepare gives once VPN consent has already been
        // granted.
        ShadowVpnService.setPrepareResult(null)
        FipsManager.registerNode(context, node, "Home")
        assertEquals(ArchyVpnService::class.java.name, started()?.component?.className)
        // Registering stores the node as a peer.
        assertTrue(FipsPreferences(context).hasPeers())
    }

    @Test fun registerNodeWithoutConsentAsksForIt() = runBlocking {
        // A non-null intent stands for the consent screen, so the manager must raise the flag and
        // start nothing.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        FipsManager.registerNode(context, node, "Home")
        assertTrue(FipsManager.consentNeeded.value)
        assertNull(started())
        // consentNeeded lives on the FipsManager object, so the flag is cleared here for later
        // tests.
        FipsManager.consentHandled()
    }

    @Test fun stopServiceSendsTheStopAction() {
        // Stopping goes through a service start that carries ACTION_STOP.
        FipsManager.stopService(context)
        assertEquals(ArchyVpnService.ACTION_STOP, started()?.action)
    }

    // The VPN service as the system finds it, behind BIND_VPN_SERVICE. Started, it goes to the foreground;
    // with no peer yet it shuts itself down (the sandbox's VpnService.Builder cannot make a tunnel).
    @Test fun vpnServiceRunsInTheForegroundAndStopsWithNoPeers() {
        // Resolving by the VpnService action within this package checks that the service is
        // declared the way the system looks it up.
        val vpn = context.packageManager.resolveService(Intent("android.net.VpnService").setPackage(context.packageName), 0)!!
        assertEquals(ArchyVpnService::class.java.name to "android.permission.BIND_VPN_SERVICE", vpn.serviceInfo.name to vpn.serviceInfo.permission)
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        val service = Robolectric.buildService(ArchyVpnService::class.java, Intent(context, ArchyVpnService::class.java)).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Allows up to five seconds of real time for the service to stop itself, idling the main
        // looper between polls.
        val deadline = System.currentTimeMillis() + 5_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
        // After the self-stop, the native FIPS side reports that it is not running.
        assertFalse(FipsNative.isRunning())
    }
}
