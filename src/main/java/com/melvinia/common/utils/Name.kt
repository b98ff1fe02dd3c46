/*
 * Holds optional name parts and derives display strings, falling back to first and last names when
 * the full name or initials are missing; the nullable extensions return empty strings for a null
 * Name.
 */
package com.melvinia.common.utils

import java.io.Serializable

data class Name(
        private val first: String? = null,
        private val last: String? = null,
        private val full: String? = null,
        private val nameInitials: String? =null
): Serializable {

    val firstName: String get() = first ?: ""
    val lastName: String get() = last ?: ""
    /**
     * Blank parts are dropped, so Name(first = "Ann") gives "Ann" without a trailing space.
     */
    val fullName: String get() = full.takeUnless { it.isNullOrEmpty() }
            ?: listOf(firstName, lastName)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    val initials: String get() = nameInitials.takeUnless { it.isNullOrEmpty() }
            ?: listOf(firstName, lastName)
                    .filter { it.isNotBlank() }
                    .map { it[0].uppercaseChar() }
                    .joinToString("")
}

val Name?.firstName: String
    get() = this?.firstName ?: ""

val Name?.lastName: String
    get() = this?.lastName ?: ""

val Name?.fullName: String
    get() = this?.fullName ?: ""

val Name?.initials: String
    get() = this?.initials ?: ""

fun String.initials(): String {
    // Splitting "Ann Lee Ray" on single whitespace gives Ann, Lee and Ray; only the first and last
    // entries count, so the initials are "AR".
    val splitted = this.trim().split("\\s".toRegex())
    val name = Name(
            first = splitted.firstOrNull(),
            last = if (splitted.size > 1) splitted.lastOrNull() else null
    )
    return name.initials
}
