/*
 * The user's email plus optional profile fields and custom string attributes.
 */
package com.melvinia.beacon.model

data class BeaconUser(
    val email: String,
    val name: String?,
    val company: String?,
    val jobTitle: String?,
    val avatar: String?,
    val customAttributes: Map<String, String>
)
