/*
 * Gives the current local date-time from the device clock and default time zone.
 */
package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

class AndroidDeviceTime : DeviceTime {

    override fun getNow(): LocalDateTime {
        return LocalDateTime.now()
    }
}
