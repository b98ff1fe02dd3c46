@file:JvmName("NameKt")

package com.melvinia.common.utils

val Name?.firstName: String
    get() = this?.firstName ?: ""

val Name?.lastName: String
    get() = this?.lastName ?: ""

val Name?.fullName: String
    get() = this?.fullName ?: ""

val Name?.initials: String
    get() = this?.initials ?: ""

/**
 * Splits on single whitespace, so only the first and last words count: "Mary Ann Smith" gives
 * "MS".
 */
fun String.initials(): String {
    val splitted = this.trim().split("\\s".toRegex())
    val name = Name(
            first = splitted.firstOrNull(),
            last = if (splitted.size > 1) splitted.lastOrNull() else null
    )
    return name.initials
}
