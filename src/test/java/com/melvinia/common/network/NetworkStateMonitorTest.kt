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
    private val owner = Robolectric.buildActivity(FragmentActivity::class.java)

    private fun monitor(): NetworkStateMonitor {
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        return NetworkStateMonitor(owner.get(), connectivity, PermissionsManager(app))
    }

    /** What the system tells the registered callbacks; false when none is registered. */
    private fun NetworkStateMonitor.after(available: Boolean): Boolean {
        shadowOf(connectivity).networkCallbacks.forEach {
            if (available) it.onAvailable(connectivity.activeNetwork!!) else it.onLost(connectivity.activeNetwork!!)
        }
        return networkState.value.isConnected
    }

    @Test
    fun reportsConnectivityChangesWhileItsOwnerIsActive() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val monitor = monitor()
        assertEquals(true, monitor.networkState.value.isConnected)
        owner.setup()
        assertEquals(listOf(false, true), listOf(monitor.after(false), monitor.after(true)))

        owner.pause()
        assertEquals("paused: not listening", true, monitor.after(false))
        owner.resume()
        assertEquals("resumed: listening again", false, monitor.after(false))
        owner.pause().stop().destroy()
        assertEquals(emptySet<Any>(), shadowOf(connectivity).networkCallbacks)
    }

    @Test
    fun withoutTheNetworkStatePermissionItReportsNoConnection() {
        val monitor = monitor()
        owner.setup()
        assertEquals(false, monitor.networkState.value.isConnected)
        assertEquals(false, monitor.after(true))
    }
}
