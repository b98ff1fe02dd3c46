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
     * An empty full name falls back to first and last joined by one space, skipping blanks.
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
