package com.melvinia.beacon.internal.presentation.ui

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds: the screens' reducers load on Dispatchers.IO
 * (MockBeaconApi answers after 1.5 s) and post back to the main thread.
 */
fun awaitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each pass runs posted main-thread work, and the sleep lets IO threads move on.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is checked before the timeout, so a result that arrives late still passes.
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
