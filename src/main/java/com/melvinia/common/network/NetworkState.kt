/*
 * Holds whether the device is connected; a fresh value says it is not.
 */
package com.melvinia.common.network

data class NetworkState(val isConnected: Boolean = false)
