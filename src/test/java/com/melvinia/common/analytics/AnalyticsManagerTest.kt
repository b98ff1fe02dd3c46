/*
 * Checks how AnalyticsManager routes calls to trackers, using a Recorder that logs each call as a
 * string. One test gives one tracker its own opt-out config while the other falls back to the
 * manager's opt-in config, and expects identify and track to reach only the opted-in tracker while
 * clear reaches both. The other test adds one tracker twice and expects the config from the later
 * registration to apply.
 */
package com.melvinia.common.analytics

import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsManagerTest {

    /**
     * Calls are stored as strings, so a track call includes its payload map's toString, for
     * example "track Opened {}" for the default empty payload.
     */
    class Recorder : AnalyticsTracker {
        val calls = mutableListOf<String>()
        override fun identify(userInfo: AnalyticsUserInfo) { calls += "identify ${userInfo.id}" }
        override fun track(eventName: String, payload: Map<String, Any>) { calls += "track $eventName $payload" }
        override fun clear() { calls += "clear" }
    }

    @Test
    fun handsCallsOnlyToTrackersWhoseUserOptedIn() {
        val optedIn = Recorder()
        val optedOut = Recorder()
        val manager = AnalyticsManager.build(AnalyticsConfig(userOptedIn = true)) {
            addTracker(optedIn)
            // The per-tracker config overrides the manager-wide opt-in passed to build.
            addTracker(optedOut, AnalyticsConfig(userOptedIn = false))
            enableLogs(true)
        }
        manager.identify(AnalyticsUserInfo("42"))
        manager.track("Opened")
        manager.clear()

        assertEquals(listOf("identify 42", "track Opened {}", "clear"), optedIn.calls)
        assertEquals("clear drops stored identity even when opted out", listOf("clear"), optedOut.calls)
    }

    @Test
    fun theLastConfigGivenToATrackerWins() {
        val tracker = Recorder()
        val manager = AnalyticsManager.build(AnalyticsConfig(userOptedIn = false)) {
            addTracker(tracker, AnalyticsConfig(userOptedIn = true))
            // Added again without a config, the tracker falls back to the manager's opted-out
            // config; the empty call list shows that this second registration replaced the first
            // rather than adding a second opted-in copy.
            addTracker(tracker)
        }
        manager.track("Opened", mapOf("from" to "home"))
        assertEquals(emptyList<String>(), tracker.calls)
    }
}
