/*
 * Reports the SDK version name as a fixed string written in code.
 */
package com.melvinia.beacon.internal.core.util

class BeaconSDKInformation : SDKInformation {

    override fun versionName(): String {
        return "4.0.2"
    }

}
