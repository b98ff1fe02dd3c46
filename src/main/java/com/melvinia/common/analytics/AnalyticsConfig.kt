/*
 * Holds one flag: whether the user opted in to analytics.
 */
package com.melvinia.common.analytics

data class AnalyticsConfig(val userOptedIn: Boolean)
