/*
 * Gives the current local date and time of the device.
 */
package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

interface DeviceTime {
    fun getNow(): LocalDateTime
}
