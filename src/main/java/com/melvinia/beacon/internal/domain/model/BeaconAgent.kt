/*
 * An agent as the API lists it: initials are always present, while name, picture and id may be
 * missing.
 */
package com.melvinia.beacon.internal.domain.model

data class BeaconAgent(
    val name: String?,
    val initials: String,
    val image: String?,
    val id: String? = null
)
