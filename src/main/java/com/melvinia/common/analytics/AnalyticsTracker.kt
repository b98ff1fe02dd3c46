/*
 * Contract for analytics backends; clear does nothing unless overridden.
 */
package com.melvinia.common.analytics

interface AnalyticsTracker {

    fun identify(userInfo: AnalyticsUserInfo)

    fun track(eventName: String, payload: Map<String, Any> = emptyMap<String, Any>())

    fun clear() {}
}
