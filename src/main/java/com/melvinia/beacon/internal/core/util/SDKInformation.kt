/*
 * Gives the version name of the SDK.
 */
package com.melvinia.beacon.internal.core.util

interface SDKInformation {
    fun versionName(): String
}
