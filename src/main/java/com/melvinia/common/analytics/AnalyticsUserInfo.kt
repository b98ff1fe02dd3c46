/*
 * Carries a single user id string for analytics.
 */
package com.melvinia.common.analytics

data class AnalyticsUserInfo(val id: String)
