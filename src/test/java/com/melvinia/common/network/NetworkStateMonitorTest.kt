/*
 * Drives NetworkStateMonitor against Robolectric's shadow ConnectivityManager. monitor() gives the
 * active network internet capability and builds the monitor for an activity that has not yet
 * started. after() sets the active network's capabilities, calls onAvailable or onLost on every
 * registered callback and returns the monitor's isConnected. Tests check that changes are reported
 * while the owner is resumed, that losing a network still counts as connected when internet
 * capability remains, that no callback stays registered after destroy, and that without
 * ACCESS_NETWORK_STATE the monitor reports no connection.
 */
package com.melvinia.common.network

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.fragment.app.FragmentActivity
import com.melvinia.common.permissions.PermissionsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStateMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The controller is not set up yet; the tests move it through setup, pause, resume and destroy
     * to drive the monitor.
     */
    private val owner = Robolectric.buildActivity(FragmentActivity::class.java)

    /**
     * Capabilities with only NET_CAPABILITY_INTERNET, which the tests treat as connected.
     */
    private val internet = ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }

    private fun monitor(): NetworkStateMonitor {
        // Capabilities are set before construction, so the monitor's first value already reflects
        // them.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        return NetworkStateMonitor(owner.get(), connectivity, PermissionsManager(app))
    }

    /**
     * What the system tells the registered callbacks of a network coming or going, with or without
     * another network left that reaches the internet.
     */
    private fun NetworkStateMonitor.after(available: Boolean, anotherLeft: Boolean = false): Boolean {
        // A loss with another network left keeps internet capability on the active network, while
        // a plain loss leaves empty capabilities.
        val left = if (available || anotherLeft) internet else ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, left)
        // Only callbacks registered at this moment are called, so while none is registered the
        // state does not change.
        shadowOf(connectivity).networkCallbacks.forEach {
            if (available) it.onAvailable(connectivity.activeNetwork!!) else it.onLost(connectivity.activeNetwork!!)
        }
        return networkState.value.isConnected
    }

    @Test
    fun reportsConnectivityChangesWhileItsOwnerIsActive() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val monitor = monitor()
        // The value is already connected before the owner starts.
        assertEquals(true, monitor.networkState.value.isConnected)
        owner.setup()
        // A loss with nothing left reads false, and a network coming back reads true again.
        assertEquals(listOf(false, true), listOf(monitor.after(false), monitor.after(true)))
        assertEquals("another network is still up", true, monitor.after(false, anotherLeft = true))

        owner.pause()
        // A loss while paused leaves the earlier true state in place.
        assertEquals("paused: not listening", true, monitor.after(false))
        owner.resume()
        assertEquals("resumed: listening again", true, monitor.after(true))
        owner.pause().stop().destroy()
        // After destroy no callback remains registered with the connectivity service.
        assertEquals(emptySet<Any>(), shadowOf(connectivity).networkCallbacks)
    }

    @Test
    fun withoutTheNetworkStatePermissionItReportsNoConnection() {
        val monitor = monitor()
        owner.setup()
        // Without the permission even internet capability reads as disconnected, both at start and
        // after a network appears.
        assertEquals(false, monitor.networkState.value.isConnected)
        assertEquals(false, monitor.after(true))
    }
}
