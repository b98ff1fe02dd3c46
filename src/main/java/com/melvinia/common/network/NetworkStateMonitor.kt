package com.melvinia.common.network

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.melvinia.common.permissions.PermissionsManager
import com.melvinia.common.utils.AndroidVersion
import com.melvinia.common.utils.HsLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Monitors the device's network connectivity status while the given lifecycle is active.
 */
class NetworkStateMonitor(
	private val lifecycleOwner: LifecycleOwner,
	private val connectivityManager: ConnectivityManager,
	private val permissionsManager: PermissionsManager,
	private val networkRequest: NetworkRequest = NetworkRequest.Builder()
		.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
		.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
		.build()
) : ConnectivityManager.NetworkCallback(), DefaultLifecycleObserver {

	/**
	 * Starts from NetworkState() until init overwrites it; the flow only changes through the
	 * isConnected setter.
	 */
	private val internalNetworkState = MutableStateFlow(NetworkState())

	val networkState: StateFlow<NetworkState> = internalNetworkState.asStateFlow()

	/**
	 * The setter emits a new NetworkState and logs only when the value actually changes, so
	 * repeated callbacks with the same status produce no duplicate emissions.
	 */
	var isConnected: Boolean = false
		private set(value) {
			if (field != value) {
				internalNetworkState.value = NetworkState(value)
				logStatus(value)
			}

			field = value
		}

	init {
		lifecycleOwner.lifecycle.addObserver(this)

		// Seeds the status synchronously so networkState is correct before the first onResume.
		isConnected = isNetworkAvailable()

		// The setter skips logging when the value stays false (the initial field value), so the
		// disconnected case is logged here instead.
		if (!isConnected) {
			logStatus(false)
		}
	}

	/**
	 * Start monitoring the device's network connectivity status.
	 */
	override fun onResume(owner: LifecycleOwner) {
		// Refreshes the status before registering, since changes during the paused period were not
		// observed.
		isConnected = isNetworkAvailable()
		// Registration happens on every onResume and unregistration in onPause, so the callback is
		// active between those two events.
		connectivityManager.registerNetworkCallback(networkRequest, this)
	}

	/**
	 * Stop monitoring the device's network connectivity status.
	 */
	override fun onPause(owner: LifecycleOwner) {
		// Unregistering a callback that is not registered throws, and failures here are
		// deliberately swallowed.
		try {
			connectivityManager.unregisterNetworkCallback(this)
		} catch (e: Exception) {
		}
	}

	/**
	 * Remove already registered Lifecycle observers.
	 */
	override fun onDestroy(owner: LifecycleOwner) {
		lifecycleOwner.lifecycle.removeObserver(this)
	}

	/**
	 * Invoked when the device's network connection becomes available.
	 */
	override fun onAvailable(network: Network) {
		updateConnectivityStatus(true)
	}

	/**
	 * Invoked when one of the device's networks isn't available anymore; another one may still be.
	 */
	override fun onLost(network: Network) {
		updateConnectivityStatus(isNetworkConnected())
	}

	/**
	 * Invoked when the device's network can't be detected anymore.
	 */
	override fun onUnavailable() {
		updateConnectivityStatus(false)
	}

	/**
	 * Updates the connection status, taking the required permissions into account.
	 */
	private fun updateConnectivityStatus(isConnected: Boolean) {
		// Without ACCESS_NETWORK_STATE the status is forced to false, whatever the callback
		// reported.
		this.isConnected = hasRequiredPermissions() && isConnected
	}

	private fun logStatus(isConnected: Boolean) {
		val connectivityStatusMessage = if (isConnected) {
			"User has internet connection"
		} else {
			"User is not connected to the internet!"
		}

		HsLog.i(connectivityStatusMessage)
	}

	/**
	 * The current device's network connection status.
	 */
	private fun isNetworkAvailable(): Boolean {
		val hasPermissions = hasRequiredPermissions()

		return hasPermissions && isNetworkConnected()
	}

	private fun isNetworkConnected(): Boolean {
		// From Q onward only the active network is checked, and it must report the INTERNET
		// capability; a null capabilities result counts as disconnected.
		return if (AndroidVersion.Q.orGreater()) {
			val cm = connectivityManager
			val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)

			networkCapabilities?.hasCapability(
				NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
		} else {
			// Below Q every known network is inspected, and any one that reports connected is
			// enough; null NetworkInfo entries are treated as disconnected.
			@Suppress("DEPRECATION") val networkInfo = connectivityManager.allNetworks.map {
				connectivityManager.getNetworkInfo(it)
			}

			networkInfo.any { it?.isConnected == true }
		}
	}

	private fun hasRequiredPermissions(): Boolean {
		// Logs a warning on every check that finds the permission missing, then returns the result
		// unchanged.
		return permissionsManager.hasPermission(
			Manifest.permission.ACCESS_NETWORK_STATE,
		).apply {
			if (!this) {
				HsLog.w(
					"Request permission \"ACCESS_NETWORK_STATE\" to access connectivity status!"
				)
			}
		}
	}
}
