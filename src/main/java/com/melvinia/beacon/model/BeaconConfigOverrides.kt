package com.melvinia.beacon.model

/**
 * The app's overrides of the beacon's config; a null part is not overridden.
 */
data class BeaconConfigOverrides(
    val chatEnabled: Boolean? = null,
    val docsEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val enablePreviousMessages: Boolean = true
)

/**
 * Nothing overridden; previous messages stay enabled.
 */
fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()
