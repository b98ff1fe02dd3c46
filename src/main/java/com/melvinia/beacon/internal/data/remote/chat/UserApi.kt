package com.melvinia.beacon.internal.data.remote.chat

/**
 * The entry names are the values on the wire, hence lower case.
 */
@Suppress("EnumEntryName")
enum class AuthorType { customer, system, agent }

/** An author of chat events, as the chat API gives it. */
data class UserApi(
    val id: Long?,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
