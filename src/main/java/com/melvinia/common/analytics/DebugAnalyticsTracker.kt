/*
 * Writes identify, track and clear calls to the debug log rather than sending them anywhere.
 */
package com.melvinia.common.analytics

import com.melvinia.common.utils.HsLog

internal class DebugAnalyticsTracker : AnalyticsTracker {

    override fun identify(userInfo: AnalyticsUserInfo) {
        HsLog.d("Identify –> userInfo: $userInfo")
    }

    override fun track(eventName: String, payload: Map<String, Any>) {
        HsLog.d("Track    –> eventName: $eventName | ${payload.asString()}")
    }

    override fun clear() {
        HsLog.d("Clear analytics trackers")
    }

    /**
     * Empty map gives "No payload".
     */
    private fun Map<String, Any>.asString() =
        if (isEmpty()) "No payload" else "payload: $this"
}
