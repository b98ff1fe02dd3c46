/*
 * Forwards each identify, track and clear call to every registered tracker, and is itself an
 * AnalyticsTracker. Identify and track skip any tracker whose config has userOptedIn false.
 * Builder pairs each tracker with the shared config or its own override, and the companion build
 * runs an options lambda on a Builder.
 */
package com.melvinia.common.analytics

import com.melvinia.common.utils.HsLog

class AnalyticsManager private constructor(
    val trackers: Map<AnalyticsTracker, AnalyticsConfig>,
    private val logsEnabled: Boolean
) : AnalyticsTracker {

    override fun identify(userInfo: AnalyticsUserInfo) {
        trackers.forEach { (tracker, config) ->
            if (canTrack(tracker, config)) {
                tracker.identify(userInfo)
            }
        }
    }

    override fun track(eventName: String, payload: Map<String, Any>) {
        trackers.forEach { (tracker, config) ->
            if (canTrack(tracker, config)) {
                tracker.track(eventName, payload)
            }
        }
    }

    /**
     * Unlike identify and track, clear reaches every tracker without checking opt-in.
     */
    override fun clear() {
        trackers.forEach { (tracker, _) ->
            tracker.clear()
        }
    }

    /**
     * Returns userOptedIn unchanged; not() negates it, so only opted-out trackers are logged, and
     * only when logsEnabled.
     */
    private fun canTrack(tracker: AnalyticsTracker, config: AnalyticsConfig): Boolean =
        with(config.userOptedIn) {
            if (logsEnabled && not()) {
                HsLog.d("Tracker \"${tracker.javaClass.simpleName}\": User opted out!")
            }
            this
        }

    class Builder(private val config: AnalyticsConfig) {

        private var logsEnabled = false
        private val trackers = mutableMapOf<AnalyticsTracker, AnalyticsConfig>()


        /**
         * Trackers are map keys, so re-adding one replaces its config.
         */
        fun addTracker(tracker: AnalyticsTracker, configOverride: AnalyticsConfig? = null) =
            apply { trackers[tracker] = configOverride ?: config }


        /**
         * Each true call adds a new DebugAnalyticsTracker, and false does not remove one.
         */
        fun enableLogs(enable: Boolean) = apply {
            logsEnabled = enable
            if (enable) {
                trackers[DebugAnalyticsTracker()] = config
            }
        }

        fun build() = AnalyticsManager(trackers, logsEnabled)
    }

    companion object {

        fun build(config: AnalyticsConfig, options: Builder.() -> Unit) =
            Builder(config).apply(options).build()
    }
}
