package com.melvinia.beacon.internal.core.model

/**
 * The special user attributes that passed their checks; null where a value was absent or refused.
 */
data class SpecialUserAttributesCheckResult(
    val validCompany: String?,
    val validJobTitle: String?,
    val validAvatarURL: String?
)
