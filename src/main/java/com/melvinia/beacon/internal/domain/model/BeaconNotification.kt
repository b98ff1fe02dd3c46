package com.melvinia.beacon.internal.domain.model

/** A push message of the library's, as a notifier shows it. */
interface BeaconNotification
